/*
 * Lays out Widget items in a vertical viewport and scrolls them with the up and down keys.
 * relayout turns scrollOffset, which is 0 at the top and negative as content moves up, into item
 * positions and the firstVisible..lastVisible range; paint, onEnter and the scroll methods all
 * work from that range. Focus goes only to items whose isFull is true and that lie wholly inside
 * the view, and each key reaches the focused item before the list scrolls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList implements Widget {
	public GameContext app;
	public Vector items;
	public Vector itemOffsets;
	public Image arrowImage = null;
	public int viewX;
	public int viewY;
	public int viewHeight;
	public int viewWidth;
	public int contentHeight;
	public int focusIndex;
	public Widget focusedItem;
	public boolean dirty;
	/**
	 * After relayout this ranges from viewHeight - contentHeight up to 0.
	 */
	public int scrollOffset;
	public int scrollStep;
	public int lastVisible;
	public int firstVisible;
	public int scrollbarThumbColor;
	public int scrollbarTrackColor;

	public int arrowWidth;
	public int arrowHeight;
	public int arrowSpacing;
	public int arrowX;
	public int scrollThumbColor;
	public int scrollbarBottom;
	public int scrollbarTop;
	public boolean scrollingUp;
	public boolean scrollingDown;

	public ScrollList(GameContext g) {
		this.app = g;
		items = new Vector();
		itemOffsets = new Vector();
		viewX = 0;
		viewY = 0;
		viewWidth = this.app.getScreenWidth();
		viewHeight = this.app.getScreenHeight();
		dirty = true;
		focusIndex = -1;
		focusedItem = null;
		contentHeight = 0;
		scrollThumbColor = 0xffffff;
		scrollbarTrackColor = 0xb8d18d;
		scrollbarThumbColor = 0x4a5d39;
		scrollOffset = 0;
	    firstVisible = -1;
		lastVisible = -1;
		scrollStep = 10;
		try {
			
			this.arrowImage = g.listArrowImage;
			arrowWidth = arrowImage.getWidth();
			// The arrow image holds four stacked cells of equal height. If listArrowImage is null,
			// the NullPointerException is caught and the arrow sizes stay 0.
			arrowHeight = arrowImage.getHeight() >> 2;

		} catch (RuntimeException e) {
			System.out.println("SCR Err " + e.getMessage());
		}

		// Centres the arrows across the screen width; arrowSpacing skips two cells.
		arrowX = (this.app.getScreenWidth() - arrowWidth) >> 1;

		arrowSpacing = arrowHeight << 1;

	}

	public final void addItem(Widget w) {
		items.addElement(w);
		// Stores the item's top within the content before its height is added: heights 20 and 30
		// give offsets 0 and 20 and a contentHeight of 50. The scroll methods use these offsets to
		// bring an item into view.
		itemOffsets.addElement(new Integer(contentHeight));
		contentHeight += w.getContentHeight();
		relayout();
	}

	
	public final void reset() {
		for (int i = 0, len = items.size(); i < len; ++i)
			((Widget)items.elementAt(i)).reset();

		

		focusedItem = null;
		dirty = true;
	}

	

	/**
	 * Always true, so a ScrollList that holds this list may focus it.
	 */
	public final boolean isFull() {
		return true;
	}

	public final void update() {
		for (int i = 0, len = items.size(); i < len; ++i)
			((Widget)items.elementAt(i)).update();
	}

	public final void paint(Graphics g, boolean force) {
	         
			g.setClip(viewX, viewY, viewWidth, viewHeight);

		// Only the range found by relayout is painted; dirty forces one full repaint and is then
		// cleared.
		if (firstVisible != -1) {
			
			for (int i = firstVisible; i <= lastVisible; ++i) {
				
				((Widget)items.elementAt(i)).paint(g, force || dirty);
				}
		}

		paintScrollbar(g, force || dirty);

		dirty = false;
	}

	private void paintScrollbar(Graphics g, boolean force) {

		// The scrollbar is drawn only on a forced paint and only when the content is taller than
		// the view; its 3-pixel track sits at the right edge.
		if (force && contentHeight > viewHeight) {
			final int h = viewHeight;
		    final int x = viewX + viewWidth - 3;
			final int y = viewY;

			
			/* track */
			g.setColor(scrollbarTrackColor);
			g.fillRect(x, y
					, 3, h);
		
			scrollbarTop = y - arrowHeight;
			scrollbarBottom = y + h;
			
			// Cell 0 while scrolling up, cell 2 otherwise.
			int scrollSelect =scrollingUp ? 0 : 1;;
			
			// Shown while content lies above the view, in the one-cell strip just above viewY.
			if (scrollOffset < 0) {
				g.setClip( arrowX, scrollbarTop, arrowWidth, arrowHeight);
				g.drawImage(	arrowImage, arrowX,
						scrollbarTop - (arrowSpacing * +  +scrollSelect), 0);
			}
			
			// The down arrow uses cell 1 while scrolling down and cell 3 otherwise. It is drawn
			// just below the view, and only while content lies below.
			scrollSelect = scrollingDown ? 0 : 1;
			if (scrollOffset > viewHeight - contentHeight) {
				
				g.setClip( arrowX, scrollbarBottom, arrowWidth, arrowHeight);
				g.drawImage(	arrowImage, arrowX,
						scrollbarBottom - arrowHeight -
						(arrowSpacing * scrollSelect), 0);
			}

			 
			
			g.setClip(0, 0 , this.app.getScreenWidth(), this.app.getScreenHeight());

			// scrollOffset and its divisor are both negative, so the thumb moves down as content
			// scrolls up. A view of 100 and content of 400 give a 25-pixel thumb, and scrollOffset
			// -150 places it 75 * -150 / -300 = 37 pixels down.
			final int thumbHeight = (h * viewHeight) / contentHeight;
			final int thumbOffset = ((h - thumbHeight) * scrollOffset) / (viewHeight - contentHeight);

			g.setColor(scrollbarThumbColor);
			g.fillRect(x, y + thumbOffset, 3, thumbHeight);

			g.setColor(scrollThumbColor);
			// One-pixel caps at the thumb's top and bottom.
			g.fillRect(x, y + thumbOffset, 3, 1);
			g.fillRect(x, y + thumbOffset + thumbHeight - 1, 3, 1);
		
		}
	}

	/**
	 * With no focus, this focuses the first item in the visible range that is full and wholly
	 * visible.
	 */
	public final void onEnter() {
		if (focusedItem != null) {
			focusedItem.onEnter();
		}

		else if (firstVisible != -1) {
			for (int i = firstVisible, len = lastVisible; i <= len; ++i) {
				Widget w;
				if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
					focusedItem = w;
					focusIndex = i;

					focusedItem.onEnter();
					break;
				}
			}
		}

		dirty = true;
	}

	public final void advance(int dt) {
		for (int i = 0, len = items.size(); i < len; ++i)
			((Widget)items.elementAt(i)).advance(dt);
	}

	public final void layout() {
		for (int i = 0, len = items.size(); i < len; ++i)
			((Widget)items.elementAt(i)).layout();
	}

	private void relayout() {

		// Clamps scrollOffset to its range. When the content fits in the view the lower bound is
		// positive, so the inner check resets the offset to 0: a view of 100 and content of 60
		// give a bound of 40, then 0.
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}

		else if (scrollOffset < viewHeight - contentHeight) {
			scrollOffset = viewHeight - contentHeight;

			if (contentHeight <= viewHeight) {
				scrollOffset = 0;
			}
		}

		int y =  viewY+   scrollOffset;
		firstVisible = -1;
		lastVisible = -1;

		// Each item is placed at its running top and given the view width minus 4, which leaves
		// room for the scrollbar.
		for (int i = 0, len = items.size(); i < len; ++i) {
			final Widget w = (Widget)items.elementAt(i);
			w.setX(viewX);
			w.setY(y);
			w.setWidth(viewWidth - 4);

			y += w.getContentHeight();

			// firstVisible is the first item whose bottom is below the view's top. lastVisible is
			// the first whose bottom reaches the view's bottom, or else the last item. An empty
			// list leaves both at -1.
			if (firstVisible == -1 && y > viewY) {
				firstVisible = i;
			}

			if (firstVisible != -1 && lastVisible == -1 && y - viewY >= viewHeight)

			{
				lastVisible = i;
			}
		
		}

		if (lastVisible == -1) lastVisible = items.size() - 1;

		dirty = true;
	}

	public final void invalidate() {
		dirty = true;
		for (int i = 0, len = items.size(); i < len; ++i)
			((Widget)items.elementAt(i)).invalidate();
	}

	public final void onExit() {
		if (focusedItem != null) {
			focusedItem.onExit();
		}
	}

	
	public final boolean handleRelease(int keyCode) {

		// Releasing any key returns the arrows to their idle cells.
		scrollingUp =scrollingDown = false;
		if (focusedItem != null) return focusedItem.handleRelease(keyCode);

		return false;
	}
	
	
	public final boolean handleKey(int keyCode) {
		// The focused item gets the key first; returning false hands the key back to the caller.
		if (focusedItem != null && focusedItem.handleKey(keyCode)) return true;

		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// At the top, with no focus or with focus on the first item, there is nothing to do.
			if (scrollOffset == 0 && (focusIndex == -1 || focusIndex == 0)) return false;

			// scroll up
			scrollingUp = true;
			scrollUp();
			return true;

		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			// The same holds at the bottom: the offset is at its lower bound and focus is on no
			// item or on the last one.
			if (scrollOffset <= viewHeight - contentHeight && (focusIndex == -1 || focusIndex == items.size() - 1)) {

				return false;
			}

			// scroll down
			scrollingDown = true;
			scrollDown();
			return true;
		}

		return false;
	}

	/**
	 * With no focus, this scrolls one step and focuses the first fitting item. With focus, it
	 * moves to the next full, wholly visible item below; failing that, it jumps to the next item
	 * if that item is full. Otherwise it scrolls one step and focuses a fitting item past the old
	 * focus, and drops focus if the old item no longer fits.
	 */
	private void scrollDown() {
		if (items.size() == 0) return;

		if (focusedItem == null) {
			scrollOffset -= scrollStep;
			relayout();

			if (firstVisible != -1) {
				for (int i = firstVisible, len = lastVisible; i <= len; ++i) {
					Widget w;
					if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
						focusedItem = w;
						focusIndex = i;
						focusedItem.onEnter();
						break;
					}
				}
			}

			 
		}

		else {
			boolean didFocus = false;

			if (firstVisible != -1) {
				for (int i = focusIndex + 1, len = lastVisible; i <= len; ++i) {
					Widget w;
					if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
						focusedItem.onExit();
						focusedItem = w;
						focusIndex = i;

						focusedItem.onEnter();
						didFocus = true;
						break;
					}
				}
			}

			if (!didFocus) {
				boolean exhausted = false;

				if (focusIndex < items.size() - 1 && ((Widget)items.elementAt(focusIndex + 1)).isFull()) {
					focusedItem.onExit();
					++focusIndex;
					focusedItem = (Widget)items.elementAt(focusIndex);
					focusedItem.onEnter();
					// Aligns the item's bottom with the view's bottom: a view of 100, item offset
					// 180 and height 30 give -110, which puts the item's top at viewY + 70.
					scrollOffset = viewHeight - ((Integer)itemOffsets.elementAt(focusIndex)).intValue() - ((Widget)items.elementAt(focusIndex)).getContentHeight();
					relayout();
					exhausted = true;
				}

				if (!exhausted) {
					scrollOffset -= scrollStep;
					relayout();

					if (firstVisible != -1) {
						int firstCheck = focusIndex + 1;

						// The search starts past both the old focus and the top of the visible
						// range.
						if (firstVisible > firstCheck) firstCheck = firstVisible;

						boolean foundFirst = false;
						for (int i = firstCheck, len = lastVisible; i <= len; ++i) {
							Widget w;
							if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
								focusedItem.onExit();
								focusedItem = w;
								focusIndex = i;
								focusedItem.onEnter();
								foundFirst = true;
								break;
							}
						}
						if (!foundFirst && !isItemVisible(focusedItem)) {
							focusedItem.onExit();
							focusedItem = null;
							focusIndex = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors scrollDown, searching upward from lastVisible or from the old focus.
	 */
	private void scrollUp() {
		if (items.size() == 0) return;

		if (focusedItem == null) {
			scrollOffset += scrollStep;

			relayout();

			if (firstVisible != -1) {
				for (int i = lastVisible, len = firstVisible; i >= len; --i) {
					Widget w;
					if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
						focusedItem = w;
						focusIndex = i;
						focusedItem.onEnter();
						break;
					}
				}
			}
		}

		else {
			boolean didFocus = false;

			if (firstVisible != -1) {
				for (int i = focusIndex - 1, len = firstVisible; i >= len; --i) {
					Widget w;
					if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
						focusedItem.onExit();
						focusedItem = w;
						focusIndex = i;
						focusedItem.onEnter();
						didFocus = true;
						break;
					}
				}
			}

			if (!didFocus) {
				boolean exhausted = false;

				if (focusIndex > 0 && ((Widget)items.elementAt(focusIndex - 1)).isFull()) {
					focusedItem.onExit();
					--focusIndex;
					focusedItem = (Widget)items.elementAt(focusIndex);
					focusedItem.onEnter();
					// Puts the item's top at viewY: an item offset of 180 gives a scrollOffset of
					// -180.
					scrollOffset = -((Integer)itemOffsets.elementAt(focusIndex)).intValue();
					relayout();
					exhausted = true;
				}

				if (!exhausted) {
					scrollOffset += scrollStep;

					relayout();

					if (firstVisible != -1) {
						int firstCheck = focusIndex - 1;

						if (lastVisible < firstCheck) firstCheck = lastVisible;

						boolean foundFirst = false;
						for (int i = firstCheck, len = firstVisible; i >= len; --i) {
							Widget w;
							if ((w = (Widget)items.elementAt(i)).isFull() && isItemVisible(w)) {
								focusedItem.onExit();
								focusedItem = w;
								focusIndex = i;
								focusedItem.onEnter();
								foundFirst = true;
								break;
							}
						}

						if (!foundFirst && !isItemVisible(focusedItem)) {
							focusedItem.onExit();
							focusedItem = null;
							focusIndex = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the item lies wholly inside the view.
	 */
	private boolean isItemVisible(Widget itm) {
		return itm.getY() >= viewY && itm.getY() + itm.getContentHeight() <= viewY + viewHeight;
	}

	public final int getInnerWidth() {
		// Leaves out the 3-pixel scrollbar plus one pixel.
		return viewWidth - 3 -1;
	}

	/**
	 * As a widget, the list takes up its view height, not its content height.
	 */
	public final int getContentHeight() {
		return viewHeight;
	}

	public final int getY() {
		return viewY;
	}

	/**
	 * Unlike the other setters this does not relayout, so visibility stays stale until the next
	 * relayout.
	 */
	public final void setViewHeight(int h) {
		if (viewHeight != h) {
			viewHeight = h;
			dirty = true;
		}
	}

	public final void setWidth(int w) {
		if (viewWidth != w) {
			viewWidth = w;
			relayout();
		}
	}

	public final void setX(int x) {
		if (viewX != x) {
			viewX = x;
			relayout();
		}
	}

	public final void setY(int y) {
		if (viewY != y) {
			viewY = y;
			relayout();
		}
	}

	/**
	 * Sets both vectors to null, so no method that reads items may be called afterwards.
	 */
	public final void dispose() {
		items = null;
		itemOffsets = null;
		System.gc();
	}

}
