import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class GameController
{
	public GameMidlet midlet;
	private ScreenHost ticker;
	public GameView view;

	private Display display;
	private Timer timer;
	public static volatile boolean running;
	private volatile boolean paused;
	private volatile long lastTime;
	public long pausedTime;

	public GameController(GameMidlet m, Display d)
	{
		midlet = m;
		display = d;
		timer = new Timer();
		running = false;
		paused = false;
		ticker = new ScreenHost(this);
		view = new GameView(this, ticker);
		view.getWidth();
		view.getHeight();
	}

	/**
	 * Schedules a single timer task that loops until stop, ticking the ticker with the elapsed
	 * milliseconds and repainting.
	 */
	public final synchronized void start(int screen)
	{
		running = true;
		paused = false;
		ticker.reset();
		ticker.setScreen(screen);
		display.setCurrent(view);
		lastTime = System.currentTimeMillis();

		timer.schedule(new TimerTask()
		{
			public void run()
			{
				while (running)
				{
					if (!paused)
					{
						long time = System.currentTimeMillis();
						// Time spent paused is added to lastTime, so the pause does not count in
						// the next delta.
						lastTime += pausedTime;
						pausedTime = 0;
						int delta = (int) (time - lastTime);

						// A zero delta skips the tick and keeps lastTime, so milliseconds are
						// never lost.
						if (delta > 0)
						{
							ticker.tick(delta);
							lastTime = time;
						}

						view.repaint();
						view.serviceRepaints();
					}

					Thread.yield();
				}
			}
		}, 0L);
	}

	public final synchronized void stop()
	{
		// Cancelling the timer does not end a task that is already running; clearing running
		// ends its loop.
		timer.cancel();
		ticker.halt();
		running = false;
	}

	public final synchronized void pause()
	{
		if (!paused)
		{
			paused = true;
			ticker.suspend();
		}
	}

	public final synchronized void resume()
	{
		if (paused)
		{
			ticker.resume();
			// Restarts the clock so the first delta after resuming does not include the pause.
			lastTime = System.currentTimeMillis();
			paused = false;
		}
	}

	public final synchronized void quit()
	{
		midlet.quit();
	}

	public static boolean isRunning()
	{
		return running;
	}

	/**
	 * Must be called after midlet.screenManager is assigned, or this dereferences null.
	 */
	public final void attachScreenManager(ScreenManager sp)
	{
		ticker.screenManager = sp;
		midlet.screenManager.host = ticker;
	}
}
