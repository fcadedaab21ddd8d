/**
 * Holds the current screen: ticks it, switches to another on request and passes pause, resume
 * and halt on to it.
 */
public final class ScreenHost
{
	public GameController controller;
	public ScreenManager screenManager;
	public BaseScreen current;
	private int pending;
	private boolean halted;

	public ScreenHost(GameController c)
	{
		controller = c;
	}

	public final void reset()
	{
		screenManager.init();
		// -1 means no switch is pending; screen ids are 0 or more.
		pending = -1;
		halted = false;
	}

	public final void setScreen(int id)
	{
		current = screenManager.getScreen(id);
		current.onEnter();
	}

	/**
	 * The switch waits for the next tick, since the caller keeps running after asking for it.
	 */
	public final void show(int id)
	{
		// A second show before the tick replaces the first, so only the last id is used.
		pending = id;
	}

	/**
	 * Synchronized with the view's paint and key handlers, which run on another thread.
	 */
	public final synchronized void tick(int delta)
	{
		// Once halted, ticks do nothing, so a pending switch never happens.
		if (halted)
		{
			return;
		}

		if (pending >= 0)
		{
			int id = pending;
			pending = -1;
			// The old screen is deactivated before the new one enters, and the new one updates in
			// this same tick.
			current.onDeactivate();
			setScreen(id);
		}

		current.update(delta);
	}

	public final void suspend()
	{
		if (current != null)
		{
			current.onHide();
		}
	}

	public final void resume()
	{
		if (current != null)
		{
			current.onShow();
		}
	}

	public final void halt()
	{
		halted = true;

		if (current != null)
		{
			current.onDeactivate();
		}
	}
}
