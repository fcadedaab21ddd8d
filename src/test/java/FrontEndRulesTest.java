/*
 * Each test reaches a screen through FrontEndTest's select, open and back helpers. Time moves only
 * when the test ticks the screen host, so MainScreen and GameContext fields are read directly
 * after each step. Tests that change the music setting or the extras flags put them back in
 * finally blocks. Every test ends on the menu, so the next test starts from the same state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the front-end screens rest on: the fade between screens, the settings record, the
 * extras code's timing, and pausing with no tune loaded.
 */
public class FrontEndRulesTest
{
	@Test
	public void aboutFadesOutAndInIgnoringKeysUntilShown() throws Exception
	{
		// Straight after firing, the menu reports state -3. One 50 ms tick later it reports screen
		// 1 with state -2.
		MainScreen menu = FrontEndTest.select(5);
		assertEquals(-3, menu.state);
		Harness.press(FrontEndTest.DOWN);
		assertTrue(menu.mainMenuButtons[menu.aboutButtonIndex].focused);
		Harness.tick(50, 1);
		assertEquals(1, MainScreen.screenState);
		assertEquals(-2, menu.state);
		// This LEFT_SOFT comes while state is -2. Two more ticks still show screen 1, now at state
		// -1 with the About text, so the key did not leave the screen.
		Harness.press(FrontEndTest.LEFT_SOFT);
		Harness.tick(50, 2);
		assertEquals(1, MainScreen.screenState);
		assertEquals(-1, menu.state);
		assertEquals(0, menu.offset);
		assertEquals("About", menu.titleText);
		assertTrue(menu.aboutLabel.lines.contains("Thanks for playing!"));
		FrontEndTest.back(FrontEndTest.LEFT_SOFT);
	}

	@Test
	public void musicOptionIsStoredAndReadBackOnTheNextStart() throws Exception
	{
		// With extras locked, the options screen (screen 8) has two items. Once the extras code is
		// entered it has three.
		MainScreen menu = FrontEndTest.open(2, 8);
		GameContext ctx = menu.game;
		boolean was = ctx.music.enabled;
		try
		{
			assertEquals(2, menu.layout.items.size());
			Harness.press(FrontEndTest.FIRE);
			assertEquals(!was, ctx.music.enabled);
			// RIGHT_SOFT leaves options. A fresh GameContext on the same screen manager then reads
			// the stored setting, which shows the toggle was saved on the way out.
			Harness.press(FrontEndTest.RIGHT_SOFT);
			Harness.tickUntil("the menu", () -> MainScreen.screenState == 6);
			assertEquals(!was, new GameContext(ctx.screenManager).music.enabled);
		}
		finally
		{
			// Restores the flag and saves it, so the stored record matches what the run started
			// with.
			ctx.music.setEnabled(was);
			ctx.saveSettings();
			ctx.music.releaseFirst();
			Harness.toMenu();
		}
	}

	@Test
	public void extrasCodeNeedsEveryKeyInTimeAndInOrder() throws Exception
	{
		MainScreen menu = Harness.toMenu();
		GameContext ctx = menu.game;
		try
		{
			// Gaps of 2900 ms are 58 ticks each. The stray '1' breaks the sequence, so the "39"
			// that follows does not unlock.
			enter(menu, "3476", 2900);
			Harness.press('1');
			enter(menu, "39", 0);
			assertFalse(ctx.extrasUnlocked);
			enter(menu, "347", 0);
			// 61 ticks is 3050 ms. That gap between "347" and "639" is too long, so the limit lies
			// above 2900 ms and at or below 3050 ms.
			Harness.tick(50, 61);
			enter(menu, "639", 0);
			assertFalse(ctx.extrasUnlocked);
			enter(menu, "347639", 2900);
			assertTrue(ctx.extrasUnlocked);
			assertTrue(ctx.extrasEnabled);
			// Unlocking adds a third options item and grows help from 2 * 34 items to 2 * 41.
			menu = FrontEndTest.open(2, 8);
			assertEquals(3, menu.layout.items.size());
			FrontEndTest.back(FrontEndTest.RIGHT_SOFT);
			menu = FrontEndTest.open(4, 3);
			assertEquals(2 * 41, menu.layout.items.size());
			FrontEndTest.back(FrontEndTest.LEFT_SOFT);
		}
		finally
		{
			ctx.extrasUnlocked = ctx.extrasEnabled = false;
			// Clears the code's progress, so a partly entered sequence cannot carry into later
			// tests.
			menu.cheatStep = 0;
			Harness.toMenu();
		}
	}

	/** Presses the digits, ticking the given time between them. */
	static void enter(MainScreen menu, String keys, int gap)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			// The tick comes before each key, including the first. gap / 50 rounds down, so 0
			// gives no ticks and 2900 gives 58.
			Harness.tick(50, gap / 50);
			Harness.press(keys.charAt(i));
		}
	}

	@Test
	public void pausingTwiceOnTheMenuWithNoTuneLoaded() throws Exception
	{
		MainScreen menu = Harness.toMenu();
		// Suspends the host, presses '5', then suspends again. After this the menu reports paused,
		// one more '5' clears it, and two ticks later the menu is still shown.
		GameMidlet.controller.midlet.screenManager.host.suspend();
		Harness.press('5');
		GameMidlet.controller.midlet.screenManager.host.suspend();
		assertTrue(menu.paused);
		Harness.press('5');
		assertFalse(menu.paused);
		Harness.tick(50, 2);
		assertEquals(6, MainScreen.screenState);
	}
}
