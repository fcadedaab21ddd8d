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
		if (GameMidlet.controller == null)
		{
			System.setProperty("java.awt.headless", "true");
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common emulator = (Common) f.get(new Headless());
			List args = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader", "GameMidlet" }));
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
			display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
			display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
			emulator.initMIDlet(true);
			waitFor("the loop", new Condition() { public boolean holds() { return GameController.isRunning(); } });
		}
		return GameMidlet.controller.midlet.context;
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
		GameMidlet.controller.view.keyReleased(key);
	}
}
