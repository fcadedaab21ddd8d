import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas: paints the current screen and hands it the keys.
 */
public final class GameView extends Canvas
{
	private GameController controller;
	private ScreenHost host;

	public GameView(GameController c, ScreenHost h)
	{
		controller = c;
		host = h;
		// The screens draw their own soft-key arrows.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g)
	{
		// tick holds the same lock, so a screen switch cannot land in the middle of a paint or a
		// key.
		synchronized (host)
		{
			if (host.current != null && GameController.isRunning())
			{
				host.current.render(ClipHelper.wrap(g), true);
			}
		}
	}

	/**
	 * Soft keys, digits, * and # stay raw; other keys become their game action where they have one.
	 */
	private int map(int keyCode)
	{
		// -6 and -7 are the soft keys; digits stay raw so that screens can read them as digits.
		if (keyCode == -6 || keyCode == -7 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND
				|| (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9))
		{
			return keyCode;
		}

		int action = getGameAction(keyCode);
		// getGameAction gives 0 for a key with no action, and such a key keeps its code.
		return action != 0 ? action : keyCode;
	}

	protected void keyPressed(int keyCode)
	{
		synchronized (host)
		{
			host.current.onKeyPressed(map(keyCode));
		}
	}

	protected void keyReleased(int keyCode)
	{
		synchronized (host)
		{
			host.current.onKeyReleased(map(keyCode));
		}
	}

	protected void showNotify()
	{
		// Becoming visible resumes the controller; hideNotify pauses it.
		controller.resume();
	}

	protected void hideNotify()
	{
		controller.pause();
	}

	public final void refresh()
	{
		repaint();
	}
}
