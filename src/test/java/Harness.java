import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: starts GameMidlet once per JVM in MicroEmulator's headless mode on a 240x320
 * display, with in-memory record stores, and drives it through its own Canvas.
 */
final class Harness
{
	interface Condition
	{
		boolean holds();
	}

	static synchronized GameContext start() throws Exception
	{
		// Synchronized with a null check, so the emulator and MIDlet start once per JVM.
		if (GameMidlet.controller == null)
		{
			// Set before any AWT class loads, or it has no effect.
			System.setProperty("java.awt.headless", "true");
			// Reuses Headless's configured emulator without running its main.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common emulator = (Common) f.get(new Headless());
			// In-memory record stores, so no test touches disk and each JVM starts with none.
			List args = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader", "GameMidlet" }));
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
			display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
			display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
			emulator.initMIDlet(true);
			waitFor("the loop", new Condition() { public boolean holds() { return GameController.isRunning(); } });
			// The start path is walked with the game's own loop still ticking.
			walkToMenu((MainScreen) GameMidlet.controller.midlet.context.screenManager.getScreen(1));
		}
		return GameMidlet.controller.midlet.context;
	}

	/**
	 * The screens the start path showed, in order, as the game's own loop ran them.
	 */
	static String startPath = "";

	private static void walkToMenu(MainScreen menu) throws InterruptedException
	{
		int last = -1;
		// 60 s of real time. On a timeout it returns without failing, and startPath shows where it
		// stopped.
		long end = System.currentTimeMillis() + 60000;
		while (MainScreen.screenState != 6 && System.currentTimeMillis() < end)
		{
			if (MainScreen.screenState != last)
			{
				last = MainScreen.screenState;
				startPath += last + " ";
			}
			// Screen 10 is the sound prompt. -7 answers it once it is fully shown, leaving music
			// off.
			if (last == 10 && menu.state == -1 && menu.offset == 0)
			{
				press(-7);
			}
			// Screen 11 is the asset screen, left with '5' (53).
			if (last == 11 && menu.state == -1 && menu.assetIndex == 0x37)
			{
				press(53);
			}
			Thread.sleep(5);
		}
		startPath += MainScreen.screenState;
	}

	/**
	 * Waits until the main menu is fully shown, with the test ticking the loop (see takeOver).
	 */
	static MainScreen toMenu() throws Exception
	{
		final GameContext ctx = start();
		// From here on the test ticks the screens itself, so game time follows the test and not
		// the clock.
		takeOver();
		final MainScreen menu = (MainScreen) ctx.screenManager.getScreen(1);
		tickUntil("the menu", new Condition() { public boolean holds() { return ctx.screenManager.host.current == menu && MainScreen.screenState == 6 && menu.state == -1; } });
		assertEquals(6, MainScreen.screenState);
		return menu;
	}

	/**
	 * Stops the game's own timer loop from ticking, as a pause does but without telling the screen,
	 * so that the test ticks the screen host itself.
	 */
	static void takeOver() throws Exception
	{
		Field f = GameController.class.getDeclaredField("paused");
		f.setAccessible(true);
		// Set directly so the screen sees no pause event.
		f.setBoolean(GameMidlet.controller, true);
	}

	static void tick(int ms, int times)
	{
		for (int i = 0; i < times; i++)
		{
			GameMidlet.controller.midlet.context.screenManager.host.tick(ms);
		}
	}

	/**
	 * Ticks 50 ms at a time until the condition holds (at most 10 minutes of game time).
	 */
	static void tickUntil(String what, Condition c)
	{
		// 12000 × 50 ms is 600 s of game time.
		for (int i = 0; i < 12000; i++)
		{
			if (c.holds())
			{
				return;
			}
			tick(50, 1);
		}
		throw new AssertionError("never reached: " + what);
	}

	static void waitFor(String what, Condition c) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void press(int key)
	{
		GameMidlet.controller.view.keyPressed(key);
		// Pressed and released at once. A key held over ticks has to call keyPressed directly.
		GameMidlet.controller.view.keyReleased(key);
	}
}
