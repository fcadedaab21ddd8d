/*
 * play fills the static context, game screen and menu fields that every test and GameRulesTest
 * rely on, so play must run before they are used. The helpers force the end of a game by writing
 * score, lives and continues directly, then tick until the expected screen appears. Each test
 * finishes back on the menu, through gameOver or toMenu. Key choices come from a seeded Random, so
 * a run repeats.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * Play from the menu through GameScreen, keys in through the view: level 1 to its end, a game
 * over with name entry and the score table, and a continue.
 */
public class GameplayTest
{
	/**
	 * Set by play and read by the helpers below, so play must run first.
	 */
	static GameContext g;
	static GameScreen gs;
	static MainScreen menu;

	/**
	 * Menu, Play, the tutorial skipped with the right soft key where it starts, up to level 1 in play.
	 */
	static void play() throws Exception
	{
		menu = Harness.toMenu();
		g = GameMidlet.controller.midlet.context;
		gs = (GameScreen) g.screenManager.getScreen(0);
		// The private seed field is reached by reflection and set to 0, so each run starts from
		// the same value.
		Field seed = GameContext.class.getDeclaredField("seed");
		seed.setAccessible(true);
		seed.setInt(g, 0);
		// Key 1 moves the focus up to 9 times, stopping as soon as the Play button is focused. Key
		// 8 then fires it.
		for (int i = 0; i < 9 && !menu.mainMenuButtons[menu.playButtonIndex].focused; i++)
		{
			Harness.press(1);
		}
		Harness.press(8);
		// Waits until the game screen is current and has finished loading.
		Harness.tickUntil("the game", new Harness.Condition() { public boolean holds() { return g.screenManager.host.current == gs && !gs.loading; } });
		// When trainingMode is set, the tutorial is waited for until fully shown (state -1) and
		// skipped with -7.
		if (gs.trainingMode)
		{
			Harness.tickUntil("the tutorial", new Harness.Condition() { public boolean holds() { return gs.state == -1; } });
			Harness.press(-7);
		}
		Harness.tickUntil("level 1", new Harness.Condition() { public boolean holds() { return gs.state == -1 && !gs.trainingMode && !gs.introActive; } });
		assertEquals(1, g.level);
		assertEquals(4, g.lives);
		assertEquals(5, g.shotsLeft);
	}

	/**
	 * Game over with 5000 points and no continue taken, up to name entry.
	 */
	static void toNameEntry()
	{
		// With lives at 1 the next loss ends the game. The continue prompt is then declined with
		// -7, leading to name entry on screen 7.
		g.score = 5000;
		g.lives = 1;
		Harness.tickUntil("the continue prompt", new Harness.Condition() { public boolean holds() { return gs.confirmMenuActive; } });
		Harness.press(-7);
		Harness.tickUntil("name entry", new Harness.Condition() { public boolean holds() { return g.screenManager.host.current == menu && MainScreen.screenState == 7 && menu.state == -1; } });
	}

	/**
	 * Ends play with no life, continue or score left, through the score table back to the menu.
	 */
	static void gameOver() throws Exception
	{
		// With no continues left the prompt is skipped, and with score 0 the path goes straight to
		// the score table, screen 4.
		g.lives = 1;
		gs.continues = 0;
		g.score = 0;
		Harness.tickUntil("the scores", new Harness.Condition() { public boolean holds() { return MainScreen.screenState == 4 && menu.state == -1; } });
		Harness.press(-6);
		Harness.toMenu();
	}

	@Test
	public void levelOneEndsWhenItsLizardsAreKnockedOffThenTheTrialEnds() throws Exception
	{
		play();
		// A fixed seed of 1 makes the key sequence the same on every run.
		Random keys = new Random(1);
		int[] moves = { 50, 56, 52, 54, 53 };
		// At most 12000 ticks of 50 ms, which is ten minutes of game time.
		for (int i = 0; g.level == 1 && i < 12000; i++)
		{
			// Lives have their own test: here only the level goal counts.
			if (g.lives < 2)
			{
				g.lives = 2;
			}
			// One random key every 10 ticks, that is every 500 ms.
			if (i % 10 == 0)
			{
				Harness.press(moves[keys.nextInt(moves.length)]);
			}
			Harness.tick(50, 1);
		}
		// At level 1's end all shots are spent, level has moved to 2, and the game screen is at
		// state -3.
		assertEquals(0, g.shotsLeft);
		assertEquals(2, g.level);
		assertEquals(-3, gs.state);
		assertTrue(g.score > 0);
		Harness.toMenu();
	}

	@Test
	public void gameOverTakesANameOfTwoOrMoreLettersIntoTheScoreTable() throws Exception
	{
		play();
		toNameEntry();
		// After the single letter from key 50, -6 moves the name screen to subState 1 rather than
		// saving. Key 56 then adds a second letter, and the stored name reads "at".
		Harness.press(50);
		Harness.press(-6);
		assertEquals(1, menu.subState);
		Harness.press(-6);
		Harness.tick(50, 25);
		Harness.press(56);
		Harness.press(-6);
		Harness.tickUntil("the scores", new Harness.Condition() { public boolean holds() { return MainScreen.screenState == 4 && menu.state == -1; } });
		// Reloads from the record store, so the check covers what was saved rather than the table
		// in memory.
		g.scores.load(g.recordLoader.loadData("/scores.dat"));
		assertEquals("at", g.scores.getName(0).toLowerCase());
		assertEquals(String.valueOf(g.score), g.scores.getScore(0));
		Harness.press(-6);
		Harness.toMenu();
	}

	@Test
	public void gameOverWithExtrasUnlockedTakesNoNameAndLeavesOnTheLeftSoftKey() throws Exception
	{
		play();
		try
		{
			// With extras unlocked and nameInput cleared, key 50 changes nothing at state -1, and
			// -6 starts leaving (state -3).
			g.extrasUnlocked = true;
			menu.nameInput = null;
			toNameEntry();
			Harness.press(50);
			assertEquals(-1, menu.state);
			Harness.press(-6);
			assertEquals(-3, menu.state);
			Harness.tickUntil("the scores", new Harness.Condition() { public boolean holds() { return MainScreen.screenState == 4 && menu.state == -1; } });
			Harness.press(-6);
			Harness.toMenu();
		}
		finally
		{
			// Clears the flag so later tests see extras locked again.
			g.extrasUnlocked = false;
		}
	}

	@Test
	public void aContinueStartsLevelOneAgainWithFourLives() throws Exception
	{
		play();
		// Score 0 and one life end the game at the next loss. -6 then takes the continue, giving 4
		// lives and one continue fewer.
		g.score = 0;
		g.lives = 1;
		int continues = gs.continues;
		Harness.tickUntil("the continue prompt", new Harness.Condition() { public boolean holds() { return gs.confirmMenuActive; } });
		Harness.press(-6);
		assertEquals(4, g.lives);
		assertEquals(continues - 1, gs.continues);
		// Forty ticks (2 s) later the game is still running on the game screen.
		Harness.tick(50, 40);
		assertFalse(gs.gameOver);
		assertSame(gs, g.screenManager.host.current);
		// Ends the game for real with no continue left, through the scores to the menu.
		g.lives = 1;
		gs.continues = 0;
		Harness.tickUntil("the scores", new Harness.Condition() { public boolean holds() { return MainScreen.screenState == 4 && menu.state == -1; } });
		Harness.press(-6);
		Harness.toMenu();
	}

	@Test
	public void aCaughtBonusAndTheSmashItemScoreTheirValueOnce() throws Exception
	{
		play();
		try
		{
			// Waits for a lizard piece inside the screen and a player who is not running.
			Harness.tickUntil("a piece on screen", new Harness.Condition() { public boolean holds() { return g.lizards.findAt(0, 0, g.getScreenWidth(), g.getScreenHeight()) != null && !g.player.isRunning(); } });
			// Status 0 gives a multiplier of 1 (100 stays 100 in GameRulesTest), so both values
			// count unscaled.
			g.player.setStatus(0);
			// A kind 4 bonus coconut caught on the ground scores its 2000 once.
			int score = g.score;
			TimedSprite bonus = g.coconuts.acquire(4);
			bonus.delay = 5000;
			bonus.setPosX(g.player.getPixelX());
			bonus.setPosY(g.player.getPixelY());
			// A single 1 ms tick settles the catch while hardly moving anything else.
			Harness.tick(1, 1);
			assertFalse(bonus.active);
			assertEquals(score + 2000, g.score);
			// The smash item scores each piece on screen (100) and the kind 2 hazard (1000) once.
			score = g.score;
			int shots = g.shotsLeft;
			// Activates hazards, removing any that are not kind 2, until a kind 2 hazard is out.
			Hazard h = (Hazard) g.enemies.activate();
			while (h.kind != 2)
			{
				g.enemies.remove(h);
				h = (Hazard) g.enemies.activate();
			}
			h.setPosX(40);
			h.setPosY(100);
			TimedSprite smash = g.fallingItems.acquire(2);
			smash.setPosX(g.player.getPixelX());
			smash.setPosY(g.player.getPixelY());
			Harness.tick(1, 1);
			assertTrue(shots > g.shotsLeft);
			// Each spent shot counts one piece at 100, plus 1000 for the hazard. For example, 3
			// shots used gives score + 300 + 1000.
			assertEquals(score + 100 * (shots - g.shotsLeft) + 1000, g.score);
		}
		finally
		{
			gameOver();
		}
	}
}
