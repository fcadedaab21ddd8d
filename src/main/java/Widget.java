import javax.microedition.lcdui.Graphics;

/**
 * Shared contract for screen components: lifecycle hooks, a per-tick advance, painting with an
 * optional forced redraw, key press and release handlers, and placement.
 */
public interface Widget {

	void reset();

	void update();

	void onEnter();

	void onExit();

	void advance(int dt);

	void paint(Graphics g, boolean forceRenderToScreen);

	boolean handleKey(int op);

	boolean handleRelease(int op);

	void layout();

	void invalidate();

	int getContentHeight();

	void setWidth(int width);

	int getY();

	void setX(int x);

	void setY(int y);

	boolean isFull();
}
