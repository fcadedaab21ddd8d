/*
 * Draws one name and score pair of the high score list with the font it is given: the name is
 * aligned top-left at x and the score top-right at x + width. Every setter that changes what is
 * shown sets dirty, and paint draws only when dirty or forced and then clears the flag. The
 * lifecycle, layout and key methods of Widget do nothing here, and keys are never reported as
 * handled.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One line of the high score list: the name on the left, the score on the right.
 */
public final class ScoreRow implements Widget {

	public ScoreRow(GameContext context) {
		this.x = 0;
		this.y = 0;
		// The width starts at the screen width, so the score lines up with the right screen edge
		// until setWidth narrows it.
		this.width = context.getScreenWidth();
		this.name = "";
		this.score = "";
		// font starts null, so it must be assigned before paint or getContentHeight is called.
		this.font = null;
		this.dirty = true;
	}

	public final void reset() {
		this.dirty = true;
	}

	public final void update() {
	}

	public final void onEnter() {
	}

	public final void onExit() {
	}

	public final void advance(int dt) {
	}

	/**
	 * Draws only when dirty or forced.
	 */
	public final void paint(Graphics g, boolean forceRenderToScreen) {
		// A forced draw also clears dirty, so the next unforced paint skips the row until
		// something changes again.
		if (forceRenderToScreen || this.dirty) {
			this.font.drawAligned(g, this.name, this.x, this.y, Graphics.TOP | Graphics.LEFT);
			this.font.drawAligned(g, this.score, this.x + this.width, this.y, Graphics.TOP | Graphics.RIGHT);
			this.dirty = false;
		}
	}

	/**
	 * Returning false reports the key as not handled.
	 */
	public final boolean handleKey(int op) {
		return false;
	}

	public final boolean handleRelease(int op) {
		return false;
	}

	public final void layout() {
	}

	public final void invalidate() {
		this.dirty = true;
	}

	/**
	 * One text line plus a pixel, the scroll step of the scores list.
	 */
	public final int getContentHeight() {
		return this.font.lineHeight + 1;
	}

	/**
	 * setWidth, setX and setY mark the row dirty only on a real change, while setName and setScore
	 * always do.
	 */
	public final void setWidth(int newWidth) {
		if (this.width != newWidth) {
			this.width = newWidth;
			this.dirty = true;
		}
	}

	public final int getY() {
		return this.y;
	}

	public final boolean isFull() {
		return false;
	}

	public final void setName(String newName) {
		this.name = newName;
		this.dirty = true;
	}

	public final void setScore(String newScore) {
		this.score = newScore;
		this.dirty = true;
	}

	public final void setX(int newX) {
		if (this.x != newX) {
			this.x = newX;
			this.dirty = true;
		}
	}

	public final void setY(int newY) {
		if (this.y != newY) {
			this.y = newY;
			this.dirty = true;
		}
	}

	public int x;
	public int y;
	public int width;
	public String name;
	public String score;
	public BitmapFont font;
	public boolean dirty;

}
