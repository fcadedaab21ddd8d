import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text wrapped by a BitmapFont as a column of lines, painting only the lines inside the clip
 * rectangle. Setters mark the view dirty, and paint redraws only when it is dirty or forced, then
 * clears the flag; the other Widget hooks do nothing. setFont must come before setText and before
 * painting any lines, since both read the font.
 */
public final class TextListView implements Widget {

	public TextListView(GameContext context) {
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = context.getScreenWidth();
		this.padding = 0;
		this.dirty = true;
		this.lines = null;
		this.font = null;
		this.anchor = Graphics.TOP | Graphics.LEFT;
		this.lineHeight = 0;
	}

	public final void reset() {
	}

	public final void update() {
	}

	public final void onEnter() {
	}

	public final void onExit() {
	}

	public final void advance(int dt) {
	}

	public final void paint(Graphics g, boolean forceRenderToScreen) {
		if (forceRenderToScreen || this.dirty) {
			if (this.lines == null) {
				return;
			}

			final Vector tmpLines = this.lines;
			int tmpLineHeight = 0;
			if (this.font != null) {
				tmpLineHeight = this.font.lineHeight;
			}

			int start = (g.getClipY() - this.offsetY) / tmpLineHeight;
			if (start < 0) {
				start = 0;
			}

			int howMany = ((g.getClipY() + g.getClipHeight()) - this.offsetY) / tmpLineHeight + 1 - start;
			if (howMany > tmpLines.size() - start) {
				howMany = tmpLines.size() - start;
			}

			int tmpY = this.offsetY + tmpLineHeight * start;

			if (this.font != null) {
				for (int i = 0; i < howMany; i++) {
					this.font.drawAligned(g, (String) tmpLines.elementAt(i + start), this.offsetX + this.padding, tmpY,
							this.anchor);
					// Rows step by the lineHeight copied in setFont, while start and tmpY use the
					// font's current lineHeight.
					tmpY += this.lineHeight;
				}
			}

			this.dirty = false;
		}
	}

	public final boolean handleKey(int op) {
		return false;
	}

	public final boolean handleRelease(int op) {
		return false;
	}

	public final void layout() {
	}

	public final void invalidate() {
	}

	public final int getContentHeight() {
		if (this.lines == null) {
			return 0;
		}

		if (this.font != null) {
			return this.font.lineHeight * this.lines.size();
		}

		return 0;
	}

	public final void setWidth(int newWidth) {
		if (this.width != newWidth) {
			this.width = newWidth;
			this.dirty = true;
		}
	}

	public final int getY() {
		return this.offsetY;
	}

	public final boolean isFull() {
		return false;
	}

	public final void setText(String text) {
		if (text != null) {
			// A null text keeps the previous lines but still marks the view dirty, and a new width
			// only affects the next setText.
			this.lines = this.font.wrapText(text, this.width - this.padding);
		}

		this.dirty = true;
	}

	public final void setFont(BitmapFont newFont) {
		this.font = newFont;
		this.lineHeight = this.font.lineHeight;
	}

	public final void setX(int newX) {
		if (this.offsetX != newX) {
			this.offsetX = newX;
			this.dirty = true;
		}
	}

	public final void setY(int newY) {
		if (this.offsetY != newY) {
			this.offsetY = newY;
			this.dirty = true;
		}
	}

	public int width;
	public int offsetX;
	public int offsetY;
	public BitmapFont font;
	public Vector lines;
	public boolean dirty;
	public int lineHeight;
	public int anchor;
	public int padding;

}
