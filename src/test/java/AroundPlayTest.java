/*
 * Drives the running game from menu to play and back, pressing keys through the view and ticking
 * the harness. play moves focus to the play button, optionally overrides firstRun, fires and ticks
 * until play begins. It also stores the shared ctx that AroundRulesTest reuses. endLevel and quit
 * end a level or leave the game through the pause menu and its confirmation, and each test returns
 * to the main menu, mostly from finally blocks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Around the play: tutorial, pause menu, the trial cut-off, extras keys, music, MIDlet pause and
 * resume. Keys in through the view; every test ends back on the main menu.
 */
public class AroundPlayTest
{
	/**
	 * DOWN and FIRE are the Canvas game actions that GameView.map produces, while the two soft
	 * keys pass through as raw key codes.
	 */
	static final int DOWN = 6, FIRE = 8, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set by play and by the extras test, and read by AroundRulesTest after it calls play.
	 */
	static GameContext ctx;

	/** Play from the menu until the screen is in play: the tutorial's first box or the level. */
	static GameScreen play(Boolean firstRun) throws Exception
	{
		MainScreen menu = Harness.toMenu();
		ctx = menu.game;
		// Presses game action 1, Canvas.UP, at most nine times until the play button has focus.
		for (int i = 0; i < 9 && !menu.mainMenuButtons[menu.playButtonIndex].focused; i++)
		{
			Harness.press(1);
		}
		// null keeps the stored firstRun, so a later play shows whether a saved tutorial skip
		// holds.
		if (firstRun != null)
		{
			ctx.firstRun = firstRun;
		}
		final GameScreen gs = (GameScreen) ctx.screenManager.getScreen(0);
		Harness.press(FIRE);
		// In training mode, play has begun only once the first tutorial box is fully open, which
		// is popup state 3.
		Harness.tickUntil("play", () -> ctx.screenManager.host.current == gs && !gs.loading && gs.state == -1 && !gs.introActive
				&& (!gs.trainingMode || ctx.popup.state == 3));
		return gs;
	}

	/** Ends the level as the '*' extras key does, and waits for the level-end screen to accept a key. */
	static void endLevel(final GameScreen gs)
	{
		ctx.stageOver = true;
		// The level-end screen takes a key only after its offset reaches 100 in fixed point.
		Harness.tickUntil("level end", () -> gs.state == -3 && gs.offset == FixedMath.toFixed(100));
	}

	/** Quits through the pause menu and its confirmation. */
	static void quit() throws Exception
	{
		// Left soft opens the pause menu, two downs reach the third item, fire asks to quit and
		// left soft confirms.
		if (ctx.screenManager.host.current == ctx.screenManager.getScreen(0))
		{
			Harness.press(LEFT_SOFT);
			Harness.press(DOWN);
			Harness.press(DOWN);
			Harness.press(FIRE);
			Harness.press(LEFT_SOFT);
		}
		Harness.toMenu();
	}

	static void hold(int key, int ms)
	{
		// The key is held over ms / 50 ticks of 50 ms each, for example 30 ticks for 1500 ms.
		GameMidlet.controller.view.keyPressed(key);
		Harness.tick(50, ms / 50);
		GameMidlet.controller.view.keyReleased(key);
	}

	@Test
	public void tutorialRunsOnFirstPlayAndSkipIsSaved() throws Exception
	{
		GameScreen gs = play(true);
		try
		{
			assertTrue(gs.trainingMode);
			assertEquals(0, gs.stage);
			// Holding digit 8 for 1.5 s completes step 0, and the next box opens at step 1.
			hold(56, 1500);
			Harness.tickUntil("step 2", () -> ctx.popup.state == 3);
			assertEquals(1, gs.stage);
			Harness.press(RIGHT_SOFT);
			assertFalse(gs.trainingMode);
			// After the skip, the second stored boolean of settings.dat is set and the third is
			// clear.
			DataReader r = ctx.recordLoader.loadData("/settings.dat");
			r.readBoolean();
			assertTrue(r.readBoolean());
			assertFalse(r.readBoolean());
		}
		finally
		{
			quit();
		}
		gs = play(null);
		try
		{
			assertFalse(gs.trainingMode);
		}
		finally
		{
			quit();
		}
	}

	@Test
	public void pauseMenuResumesTogglesMusicAndQuitsAfterConfirming() throws Exception
	{
		GameScreen gs = play(false);
		boolean music = ctx.music.enabled;
		Harness.press(LEFT_SOFT);
		assertTrue(ctx.menuOpen);
		Harness.press(FIRE);
		assertFalse(ctx.menuOpen);
		Harness.press(LEFT_SOFT);
		Harness.press(DOWN);
		// The second menu item toggles music on each fire while the menu stays open.
		Harness.press(FIRE);
		assertEquals(!music, ctx.music.enabled);
		Harness.press(FIRE);
		assertEquals(music, ctx.music.enabled);
		Harness.press(DOWN);
		Harness.press(FIRE);
		assertTrue(gs.quitPromptVisible);
		Harness.press(RIGHT_SOFT);
		assertFalse(gs.quitPromptVisible);
		assertTrue(ctx.menuOpen);
		// Focus is still on the quit item, so fire asks again and left soft confirms.
		Harness.press(FIRE);
		Harness.press(LEFT_SOFT);
		Harness.toMenu();
	}

	@Test
	public void finishingLevelOneWithTheTrialReturnsToTheMenu() throws Exception
	{
		GameScreen gs = play(false);
		assertEquals(1, ctx.level);
		endLevel(gs);
		Harness.press(FIRE);
		Harness.tick(50, 2);
		assertTrue(Settings.enabled);
		assertEquals(2, ctx.level);
		assertSame(ctx.screenManager.getScreen(1), ctx.screenManager.host.current);
		Harness.toMenu();
	}

	@Test
	public void extrasUnlockedOnTheMenuEnableTheLevelKeys() throws Exception
	{
		ctx = Harness.toMenu().game;
		// The digit keys 3 4 7 6 3 9, typed on the menu one tick apart, unlock and enable the
		// extras.
		for (int k : new int[] { 51, 52, 55, 54, 51, 57 })
		{
			Harness.press(k);
			Harness.tick(50, 1);
		}
		try
		{
			assertTrue(ctx.extrasUnlocked && ctx.extrasEnabled);
			GameScreen gs = play(false);
			ctx.lives = 3;
			// With extras on, digit 3 adds a life and digit 0 ends the level.
			Harness.press(51);
			assertEquals(4, ctx.lives);
			Harness.press(48);
			Harness.tickUntil("level end", () -> gs.state == -3);
			assertEquals(3, ctx.level);
			quit();
		}
		finally
		{
			// Relocks the extras and saves, so later tests start without them.
			ctx.extrasUnlocked = ctx.extrasEnabled = false;
			ctx.saveSettings();
		}
	}

	@Test
	public void levelTrackAndLevelUpTuneGoThroughTheMidiPlayer() throws Exception
	{
		GameScreen gs = play(false);
		boolean music = ctx.music.enabled;
		try
		{
			ctx.music.setEnabled(true);
			Harness.press(LEFT_SOFT);
			Harness.press(FIRE);
			assertTrue(ctx.music.slotSource[0].endsWith("/background_01.mid"));
			// With player status 5, resuming from the pause menu switches the track.
			ctx.player.setStatus(5);
			Harness.press(LEFT_SOFT);
			Harness.press(FIRE);
			assertEquals("/hounddog.mid", ctx.music.slotSource[0]);
			endLevel(gs);
			assertEquals("/level_up.mid", ctx.music.slotSource[0]);
		}
		finally
		{
			ctx.music.setEnabled(music);
			ctx.saveSettings();
			quit();
		}
	}

	@Test
	public void midletPauseInPlayOpensThePauseMenuAndHideInTheMenuWaitsForFive() throws Exception
	{
		GameScreen gs = play(false);
		int score = ctx.score, level = ctx.level;
		// Clears the controller's private paused flag by reflection, so pauseApp is handled as a
		// pause from running play.
		Field paused = GameController.class.getDeclaredField("paused");
		paused.setAccessible(true);
		try
		{
			paused.setBoolean(GameMidlet.controller, false);
			GameMidlet.controller.midlet.pauseApp();
			GameMidlet.controller.midlet.startApp();
			Harness.takeOver();
			assertTrue(ctx.menuOpen);
			assertEquals(-1, gs.state);
			assertEquals(score, ctx.score);
			assertEquals(level, ctx.level);
			// The pause releases the music player in slot 0, and score, level and state are
			// unchanged.
			assertNull(ctx.music.slotPlayer[0]);
			Harness.press(FIRE);
			assertFalse(ctx.menuOpen);
		}
		finally
		{
			Harness.takeOver();
			quit();
		}
		MainScreen menu = Harness.toMenu();
		paused.setBoolean(GameMidlet.controller, false);
		// A hide and show on the menu leave it paused until digit 5 is pressed, which moves it to
		// screen state 6.
		GameMidlet.controller.view.hideNotify();
		GameMidlet.controller.view.showNotify();
		Harness.takeOver();
		assertTrue(menu.paused);
		Harness.press(53);
		assertFalse(menu.paused);
		assertEquals(6, MainScreen.screenState);
	}
}
