/*
 * Base for the game's screens. It keeps the shared GameContext, caps each frame's time step, steps
 * a small transition in offset and state, and draws left and right arrow icons from
 * game.arrowImage. Subclasses supply render and onEnter, and update always ends by asking the host
 * view to refresh.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public GameContext game;
	
	public BaseScreen(GameContext game)
	{
		this.game = game;
		
		game.getScreenWidth();
		game.getScreenHeight();
				
		// arrowImage is a strip of five square cells, so each cell is width / 5 pixels wide, and
		// arrowY puts the icons on the bottom edge.
		arrowSize = game.arrowImage.getWidth() / 5;
		arrowY = game.getScreenHeight() - arrowSize;
	}
	/**
	 * Saves the caller's clip, fills the box, draws three nested one-pixel borders and then
	 * restores the clip.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width,int height)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.setClip(x, y, width, height);

        g.setColor(0x758c);
        g.fillRect(x, y, width, height);

        g.setColor(0x6f6908);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 2 * 2 - 1, height - 2 * 2 - 1);

        g.setColor(16711680);
        g.drawRect(x + 1, y + 1, width - 2 * 1 - 1, height - 2 * 1 - 1);

        g.setClip(cx, cy, cw, ch);
    }



	public abstract void render(ClipHelper g, boolean paintedBelow);
	
	public abstract void onEnter();
	
	public void onShow()
	{
	}
	
	public void onHide()
	{
	}
	
	public void onKeyPressed(int keyCode)
	{
	}
	
	public void onKeyReleased(int keyCode)
	{
	}
	
	public void onDeactivate()
	{
		System.out.println("Free memory : "+Runtime.getRuntime().freeMemory());
		System.out.println("MScreen - onDeactivate");
		game.overlayImage = null;
		System.gc();
		System.out.println("MScreen - onDeactivate done");
		System.out.println("Free memory : "+Runtime.getRuntime().freeMemory());
	}
	
	public void update(int delta)
	{
		// ensure game doesn't explode with too big of a timestep
		if (delta > 100)
		{
			// Capping delta at 100 keeps speed small after a long stall.
			delta = 100;
		}
		
		// convert time delta to fixed-point
		speed = FixedMath.toFixed(delta) / 1000;
		
		// screen transition state
		switch (state)
		{
		case -3:
			if (offset < FixedMath.toFixed(100))
			{
				offset = FixedMath.toFixed(100);
			}
			break;
			
		// This takes two calls: the first zeroes offset and the next moves state to -1.
		case -2:
			if (offset != 0)
			{
				offset = 0;
				break;
			}
			state = -1;
			break;
		}
		
		game.screenManager.host.controller.view.refresh();
	}

	public final void setArrows(int leftArrow, int rightArrow)
	{
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
	}
	
	public final void drawArrows(Graphics g)
	{
		arrowY = game.getScreenHeight() - arrowSize;
		
		if (leftArrow > -1)
		{
			g.setClip(0, arrowY, arrowSize, arrowSize);
			// Shifting the strip left by leftArrow cells puts that cell under the clip at x 0, and
			// -1 hides the arrow.
			g.drawImage(game.arrowImage, (0 - leftArrow) * arrowSize, arrowY, 0);
		}

		if (rightArrow > -1)
		{
			g.setClip(game.getScreenWidth() - arrowSize, arrowY, arrowSize, arrowSize);
			// The inner expression comes to rightArrow * arrowSize, so cell rightArrow lands at
			// the right edge: a width of 240, arrowSize 16 and rightArrow 2 give x 192, with cell
			// 2 at 224.
			g.drawImage(game.arrowImage,game.getScreenWidth() -arrowSize - (-(0 * arrowSize - (rightArrow * arrowSize))), arrowY, 0);
		}
	}

	public int offset;
	public int state;
	public int leftArrow;
	public int rightArrow;
	public int speed;
	public int arrowSize = 0;
	public int arrowY = 0;
}
