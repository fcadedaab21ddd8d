/*
 * Shows an optional image and word-wrapped text, and paint redraws the label only when a setter, a
 * focus change or invalidate has set dirty, or when the caller forces it. The image box, width by
 * height, is anchored at x plus offsetX and y plus offsetY by alignment, and it is drawn only
 * within its intersection with the current clip. Text lines start at x plus textX with textAlign,
 * and while the label has the focus a marker sits to the left of each line. The select keys
 * dispatch commandId through the context's dispatcher.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget showing an image and wrapped text
 */
public final class TextLabel implements Widget
{
	// attributes
	public Image focusedImage;
	public int textX;
	public boolean focused;
	public boolean dirty;
	public int width;
	/**
	 * width and height give the image box used for anchoring and clipping in paint; they are not
	 * taken from the image.
	 */
	public int height;
	/**
	 * maxWidth is the wrap width for setText and starts at the screen width; a later setWidth
	 * affects only text set after it.
	 */
	public int maxWidth, alignment, textAlign;
	/**
	 * Set by updateHeight and used to centre the text vertically in paint.
	 */
	public int textHeight;
	public int commandId;
	public GameContext context;
	public BitmapFont font;
	public int x;
	public int y;
	public Image image;
	public Vector lines;
	public int offsetX, offsetY;

	// methods
	public TextLabel(GameContext m)
	{
		context = m;
		image = null;
		focusedImage = null;
		lines = null;
		x = y = 0;
		maxWidth = (context).getScreenWidth();
		dirty = true;
		textX = 0;
		offsetX = 0;
		focused = false;
		font = null;
		textHeight = 0;
		commandId = -1;
		alignment = (Graphics.TOP | Graphics.LEFT);
		textAlign = (Graphics.TOP | Graphics.LEFT);
	}

	public final void reset()
	{
		dirty = true;
	}

	/**
	 * Repaints only when the label is dirty or when a repaint is forced.
	 */
	public final void paint(Graphics g, boolean force)
	{ 
		if (force || dirty)
		{
			int clipx = g.getClipX();
			int clipy = g.getClipY();
			int clipwidth = g.getClipWidth();
			int clipheight = g.getClipHeight();
			int ix = x + offsetX;
			int iy = y + offsetY;
			int iw = width;
			int ih = height;

			// Anchors the box by alignment: with offsetX 0, x 100 and width 40, RIGHT starts the
			// box at 60 and HCENTER starts it at 80.
			if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
			{
				ix -= iw;
			} else if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
			{
				ix -= iw >> 1;
			}

			if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				iy -= ih;
			} else if ((alignment & Graphics.VCENTER) == Graphics.VCENTER)
			{
				iy -= ih >> 1;
			}

			if (image == null || clipx + clipwidth <= ix || ix + iw <= clipx
					|| clipy + clipheight <= iy || iy + ih <= clipy)
			{
			} else
			{
				// Intersects the clip with the image box; left and right are the x bounds, top and
				// bottom the y bounds.
				int left = (clipx > ix) ? clipx : ix;
				int right = (clipx + clipwidth < ix + iw) ? (clipx + clipwidth)
						: (ix + iw);
				int top = (clipy > iy) ? clipy : iy;
				int bottom = (clipy + clipheight < iy + ih) ? (clipy + clipheight)
						: (iy + ih);
				int tw = right - left;
				int th = bottom - top;

				if (tw > 0 && th > 0)
				{
					g.setClip(left, top, tw, th);

					if (focused && focusedImage != null)
					{
						g.drawImage(focusedImage, ix, iy, 0);
					} else
					{
						g.drawImage(image, ix, iy, 0);
					}
				}

				// Restores the caller's clip so that later drawing is not limited to the image
				// box.
				g.setClip(clipx, clipy, clipwidth, clipheight);
			}

			if (lines != null)
			{
				Vector textLines = lines;
				// Starts the text so that a single line is centred within textHeight: with
				// textHeight 33 and lineHeight 10, the first line sits 11 pixels below y.
				int ly = y + ((textHeight - font.lineHeight) >> 1);

				for (int i = 0, size = textLines.size(); i < size; i++)
				{
					font.drawAligned(g, (String) textLines.elementAt(i), x
							+ textX, ly, textAlign);

					if (focused)
					{
						int offset = x + textX;

						if (((textAlign & Graphics.RIGHT) == Graphics.RIGHT))
						{
							offset -= font.stringWidth((String) textLines
									.elementAt(i));
						} else if ((textAlign & Graphics.HCENTER) == Graphics.HCENTER)
						{
							offset -= font.stringWidth((String) textLines
									.elementAt(i)) / 2;
						}

						// The marker goes 15 pixels left of the line's left edge, which is found
						// by subtracting the full line width for right-aligned text or half of it
						// for centred text.
						g.drawImage(context.focusMarker, offset - 15, ly, 0);
					}

					ly += font.lineHeight;
				}
			}

			dirty = false;
		}
	}

	public final boolean handleKey(int key)
	{
		switch (key)
		{
		// Any of these three key codes fires the label's command; commandId stays -1 until it is
		// set.
		case -6:
		case Canvas.KEY_NUM5:
		case Canvas.FIRE:
			context.dispatcher.dispatch(commandId);
			return true;
		}

		return false;
	}

	/**
	 * Removes the focus and marks the label for redrawing.
	 */
	public final void unfocus()
	{
		focused = false;
		dirty = true;
	}

	public final boolean isFull()
	{
		return true;
	}

	/**
	 * Gives the label the focus and marks it for redrawing.
	 */
	public final void focus()
	{
		focused = true;
		dirty = true;
	}

	public final void update()
	{
	}

	public final void invalidate()
	{
		dirty = true;
	}

	/**
	 * @return The y position of the label
	 */
	public final int getY()
	{
		return y;
	}

	public final void setX(int xa)
	{
		if (x != xa)
		{
			x = xa;
			dirty = true;
		}
	}

	public final void setY(int ya)
	{
		if (y != ya)
		{
			y = ya;
			dirty = true;
		}
	}

	/**
	 * Query the height of the content.
	 * 
	 * @return the larger of the image and the text height
	 */
	public final int getContentHeight()
	{
		return textHeight;
	}

	/**
	 * Takes the larger of the image height plus 1 and line height plus 1 per line: an image 20
	 * high and three 10-pixel lines give 21 and 33, so textHeight is 33.
	 */
	private void updateHeight()
	{
		int h1 = 0;
		int h2 = 0;

		if (image != null)
		{
			h1 = image.getHeight() + 1;
		}

		if (lines != null)
		{
			h2 = (font.lineHeight + 1) * lines.size();
		}

		if (h1 > h2)
		{
			textHeight = h1;
		} else
		{
			textHeight = h2;
		}
	}

	public final void setImage(Image img)
	{
		if (image != img)
		{
			image = img;
			dirty = true;
		}

		updateHeight();
	}

	public final void setText(String text)
	{
		// A null text keeps the current lines, and wrapping leaves 2 pixels of maxWidth spare.
		if (text != null)
		{
			lines = font.wrapText(text, maxWidth - 2);
			dirty = true;
		}

		updateHeight();
	}

	public final void setWidth(int w)
	{
		if (maxWidth != w)
		{
			maxWidth = w;
			dirty = true;
		}
	}

	public final boolean handleRelease(int key)
	{
		return false;
	}

	public final void onEnter()
	{
		focus();
	}

	public final void onExit()
	{
		unfocus();
	}

	public final void layout()
	{
	}

	public final void advance(int dt)
	{
	}
}
