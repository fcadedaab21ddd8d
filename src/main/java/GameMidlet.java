/*
 * Hands lifecycle events to a static GameController: the first startApp builds the controller, the
 * screen manager and the GameContext in that order, because the context reads the controller
 * through the attached screen manager host. Later startApp calls resume a running controller
 * instead of starting screen 1 again, and quit stops the controller through destroyApp before
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet
 */
public class GameMidlet extends MIDlet
{
	public static GameController controller = null;
	public GameContext context = null;
	public ScreenManager screenManager;

	public GameMidlet()
	{
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
        controller.stop();
	}

	public final void quit()
	{
		try
		{
			destroyApp(true);
		} catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}

		notifyDestroyed();
	}

	public final boolean update()
	{
		return context.updateState();
	}

	public void pauseApp()
	{
		controller.pause();
	}

	public void startApp() throws MIDletStateChangeException
	{
		if (controller == null)
		{
			controller = new GameController(this, Display.getDisplay(this));
			screenManager = new ScreenManager();
			controller.attachScreenManager(screenManager);
			context = new GameContext(screenManager);

			SystemCommands.install(this, controller.view, controller.view);
		}

		if (GameController.isRunning())
		{
			controller.resume();
		} else
		{
			controller.start(1);
		}
	}
}
