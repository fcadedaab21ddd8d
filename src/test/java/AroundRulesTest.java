/*
 * Checks rules behind the play by reusing AroundPlayTest's play, endLevel, hold and quit and
 * reading its ctx after each play. holdUntil keeps a key down through the view until a condition
 * holds, then releases it. nextLevel sets the level one below its target, ends the level and
 * fires, so the level-end screen advances to the target. For example, passing 4 sets level 3 and
 * play resumes at level 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules under the play around the levels: tutorial step order and skip, the trial cut-off
 * only at level 2, the timed level, the difficulty steps and pausing. Levels behind the trial are
 * reached by setting ctx.level; Settings.enabled stays on.
 */
public class AroundRulesTest
{
	static GameContext ctx;

	static void holdUntil(int key, Harness.Condition c)
	{
		GameMidlet.controller.view.keyPressed(key);
		Harness.tickUntil("key " + key, c);
		GameMidlet.controller.view.keyReleased(key);
	}

	/** Jumps to the given level from the end of the current one, as behind the trial only a test can. */
	static void nextLevel(final GameScreen gs, int level)
	{
		ctx.level = level - 1;
		AroundPlayTest.endLevel(gs);
		Harness.press(8);
		Harness.tickUntil("level " + level, () -> gs.state == -1 && !gs.introActive);
		assertEquals(level, ctx.level);
	}

	@Test
	public void tutorialStepsPassOnlyTheirOwnKeyAndOnlyTheRightSoftKeySkips() throws Exception
	{
		final GameScreen gs = AroundPlayTest.play(true);
		ctx = AroundPlayTest.ctx;
		try
		{
			// The key that passes each tutorial step, from step 0 to step 6.
			int[] keys = { 56, 50, 52, 52, 54, 54, 53 };
			for (int i = 0; i < keys.length; i++)
			{
				final int next = i + 1;
				// Holding a wrong key for 500 ms first must leave the step unchanged: digit 5 is
				// wrong except at the last step, whose own key is 5, where digit 8 is used.
				AroundPlayTest.hold(i < 6 ? 53 : 56, 500);
				assertEquals(i, gs.stage);
				assertTrue(gs.trainingMode);
				holdUntil(keys[i], () -> gs.stage == next);
				Harness.tickUntil("box", () -> ctx.popup.state == 3);
			}
			// After the last step, digit 5 no longer ends training; only the right soft key does.
			Harness.press(53);
			assertTrue(gs.trainingMode);
			Harness.press(-7);
			assertFalse(gs.trainingMode);
			assertTrue(ctx.tutorialSeen);
		}
		finally
		{
			AroundPlayTest.quit();
		}
	}

	@Test
	public void onlyTheEndOfLevelOneMeetsTheCutOff() throws Exception
	{
		GameScreen gs = AroundPlayTest.play(false);
		ctx = AroundPlayTest.ctx;
		try
		{
			// Ending level 3 into level 4 keeps the game screen current in mode 1, unlike the end
			// of level one.
			nextLevel(gs, 4);
			assertSame(gs, ctx.screenManager.host.current);
			assertEquals(1, ctx.gameMode);
		}
		finally
		{
			AroundPlayTest.quit();
		}
	}

	@Test
	public void timedLevelRunsThirtySecondsOnTheShipAndPaysBothGoals() throws Exception
	{
		final GameScreen gs = AroundPlayTest.play(false);
		ctx = AroundPlayTest.ctx;
		try
		{
			// The end of level 5 leads into level 6, a timed level in game mode 2 with the ship
			// background and its own track.
			ctx.level = 5;
			AroundPlayTest.endLevel(gs);
			Harness.press(8);
			assertEquals(6, ctx.level);
			assertEquals(2, ctx.gameMode);
			assertEquals("/alien_ship_background", ctx.currentBackground);
			assertEquals("/space_ship.mid", gs.musicTracks[gs.musicIndex]);
			Harness.tickUntil("start", () -> gs.timedLevelStarted);
			assertEquals(30000, gs.levelTimeLimit);
			assertEquals(10, gs.maxHits);
			int t = gs.timeRemaining;
			// Twenty ticks of 50 ms take exactly 1000 ms off the clock.
			Harness.tick(50, 20);
			assertEquals(t - 1000, gs.timeRemaining);
			// Reaching the hit goal with no time left ends the level on the next tick and adds
			// 70000 points.
			gs.hitCount = gs.maxHits;
			gs.timeRemaining = 0;
			int score = ctx.score;
			Harness.tick(50, 1);
			assertEquals(-3, gs.state);
			assertEquals(score + 70000, ctx.score);
			Harness.tickUntil("key", () -> gs.offset == FixedMath.toFixed(100));
			// Leaving the timed level goes back to mode 1 at level 6 with the house background.
			Harness.press(8);
			assertEquals(1, ctx.gameMode);
			assertEquals(6, ctx.level);
			assertEquals("/lilo_house_background", ctx.currentBackground);
		}
		finally
		{
			AroundPlayTest.quit();
		}
	}

	@Test
	public void laterLevelsThrowFasterAndSendHazardsSooner() throws Exception
	{
		GameScreen gs = AroundPlayTest.play(false);
		ctx = AroundPlayTest.ctx;
		try
		{
			assertEquals(2250, gs.throwInterval);
			assertEquals(13000, gs.hazardInterval);
			// At level 8 the throw and hazard intervals shrink, and by level 14 an enemy interval
			// is set too.
			nextLevel(gs, 8);
			assertEquals(1669, gs.throwInterval);
			assertEquals(11000, gs.hazardInterval);
			nextLevel(gs, 14);
			assertEquals(1250, gs.throwInterval);
			assertEquals(9500, gs.hazardInterval);
			assertEquals(7600, gs.enemyInterval);
			// A paddle right of the middle, even left of half the screen height, sends its hazard left.
			ctx.autoPaddle.setPosX(150);
			// In mode 2, a 1 ms tick spawns a side shot, which becomes the last active object in
			// the enemies pool.
			ctx.autoPaddle.mode = 2;
			Harness.tick(1, 1);
			Hazard h = (Hazard) ctx.enemies.objects[ctx.enemies.activeCount - 1];
			assertEquals(1, h.kind);
			assertTrue(ctx.autoPaddle.getSpriteLeft() < 160 && h.velX < 0);
		}
		finally
		{
			AroundPlayTest.quit();
		}
	}

	@Test
	public void hidingDuringTheQuitPromptKeepsItAndTheGameStandsStill() throws Exception
	{
		final GameScreen gs = AroundPlayTest.play(false);
		ctx = AroundPlayTest.ctx;
		// Opens the pause menu and reaches the quit prompt with two downs and fire.
		Harness.press(-6);
		Harness.press(6);
		Harness.press(6);
		Harness.press(8);
		assertTrue(gs.quitPromptVisible);
		// One suspend followed by two resumes must neither close the prompt nor restart play, so
		// the throw timer and the player's pixel y stay fixed for 40 ticks.
		ctx.screenManager.host.suspend();
		ctx.screenManager.host.resume();
		ctx.screenManager.host.resume();
		int timer = gs.throwTimer, x = ctx.player.getPixelY();
		Harness.tick(50, 40);
		assertTrue(gs.quitPromptVisible && ctx.menuOpen);
		assertEquals(timer, gs.throwTimer);
		assertEquals(x, ctx.player.getPixelY());
		// Left soft confirms the quit, and toMenu finishes the return.
		Harness.press(-6);
		Harness.toMenu();
	}
}
