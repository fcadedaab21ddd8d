import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules play rests on: hazards hitting the player, statuses and score multipliers, pools,
 * and the high-score table.
 */
public class GameRulesTest
{
	@Test
	public void everyHazardKindHitsThePlayerAndStatusesPickTheMultiplier() throws Exception
	{
		GameplayTest.play();
		final GameContext g = GameplayTest.g;
		final GameScreen gs = GameplayTest.gs;
		try
		{
			// A net the player has jumped right across, from behind its left edge, hits.
			Harness.press(54);
			Harness.tick(50, 1);
			assertEquals(6, g.player.state);
			g.enemies.clear();
			Hazard net = (Hazard) g.enemies.activate();
			// activate hands out any kind, so others are returned until a kind 1 comes up.
			while (net.kind != 1)
			{
				g.enemies.remove(net);
				net = (Hazard) g.enemies.activate();
			}
			net.velX = -FixedMath.toFixed(100);
			net.setPosX(g.laneX[g.player.previousLane]);
			net.setPosY(g.player.getPixelY());
			assertSame(net, g.enemies.findAt(g.player.getSpriteLeft(), g.player.getSpriteTop(), g.player.getSpriteHeight(), g.player.getSpriteWidth()));
			for (int kind = 0; kind < 3; kind++)
			{
				// Lives are reset for each kind so the hits never end the game inside the loop.
				g.lives = 4;
				gs.hurtFlash = false;
				Harness.tickUntil("a hittable player", new Harness.Condition() { public boolean holds() { return g.player.isHittable() && !g.player.raging; } });
				Hazard h = (Hazard) g.enemies.activate();
				while (h.kind != kind)
				{
					g.enemies.remove(h);
					h = (Hazard) g.enemies.activate();
				}
				h.lane = -1;
				h.velX = FixedMath.toFixed(100);
				// Two pixels left of the player and moving right at 100 px/s, so a single 1 ms
				// tick must register the hit.
				h.setPosX(g.player.getPixelX() - 2);
				h.setPosY(g.player.getPixelY());
				Harness.tick(1, 1);
				assertFalse("kind " + kind, h.active);
				assertTrue("kind " + kind, gs.hurtFlash);
			}
			JumperSprite p = g.player;
			// scoreMultiplier is private, so it is reached through reflection.
			Method multiplier = GameScreen.class.getDeclaredMethod("scoreMultiplier", new Class[] { int.class });
			multiplier.setAccessible(true);
			p.setStatus(0);
			// 100 points: 100 with no multiplier, 200 with x2, 400 once x2 climbs to slot value 3,
			// 600 at 4.
			assertEquals(100, multiplier.invoke(gs, new Object[] { new Integer(100) }));
			p.setStatus(2);
			assertEquals(200, multiplier.invoke(gs, new Object[] { new Integer(100) }));
			p.setStatus(2);
			assertEquals(3, p.findStatus(3));
			assertEquals(400, multiplier.invoke(gs, new Object[] { new Integer(100) }));
			// A third x2 climbs the same slot to 4, a fourth leaves it there.
			p.setStatus(2);
			p.setStatus(2);
			assertEquals(4, p.findStatus(4));
			assertEquals(0, p.findStatus(2));
			assertEquals(600, multiplier.invoke(gs, new Object[] { new Integer(100) }));
			p.setStatus(0);
			p.setStatus(5);
			p.setStatus(6);
			p.setStatus(1);
			p.setStatus(1);
			// Four slots full, none at 2 to 4: a further x2 changes nothing.
			p.setStatus(2);
			assertEquals(0, p.findStatus(2));
			assertEquals(100, multiplier.invoke(gs, new Object[] { new Integer(100) }));
			p.setStatus(0);
			assertEquals(0, p.findStatus(0));
		}
		finally
		{
			// Runs even when an assert fails, so the next test starts from the menu.
			GameplayTest.gameOver();
		}
	}

	@Test
	public void aReboundStartsOnceThePaddleHoldsInsideAndHidesPastTheEdgeAndTheBombTurnsAtItsCentre() throws Exception
	{
		GameplayTest.play();
		final GameContext g = GameplayTest.g;
		final GameScreen gs = GameplayTest.gs;
		try
		{
			// A rebound begun mid-fall, with no key held, is entered and sounded once.
			Harness.press(53);
			Harness.tickUntil("the player halfway down", new Harness.Condition() { public boolean holds() { return g.player.getPixelY() > (g.bottomY + g.bouncerBaseY) / 2; } });
			// An array so the anonymous listener can count into it.
			final int[] sounds = { 0 };
			Listener count = new Listener()
			{
				public void onEvent(int eventId, int value, Object src)
				{
					if (eventId == 109)
					{
						sounds[0]++;
					}
				}
			};
			g.dispatcher.addListener(count);
			g.player.rebounding = true;
			Harness.tick(50, 5);
			g.dispatcher.removeListener(count);
			assertEquals(4, g.player.state);
			assertEquals(1, sounds[0]);
			// Served from the right, the paddle holds a quarter height inside the edge and hides past it.
			g.autoPaddle.serve();
			Harness.tickUntil("the paddle holding", new Harness.Condition() { public boolean holds() { return g.autoPaddle.mode == 2; } });
			// A quarter of the paddle's height inside the right edge. For example, height 32 on
			// the 240-wide screen gives x 232.
			assertEquals(g.getScreenWidth() - (g.autoPaddle.getSpriteHeight() >> 2), g.autoPaddle.getPixelX());
			g.autoPaddle.stun();
			// 40 ticks of 50 ms is 2 s after the stun.
			Harness.tick(50, 40);
			assertEquals(0, g.autoPaddle.mode);
			// Thrown with its centre already past topMargin, the bomb turns at its first step.
			g.level = 3;
			gs.bombTimer = 0;
			Harness.tick(50, 1);
			assertEquals(2, g.bomb.state);
		}
		finally
		{
			GameplayTest.gameOver();
		}
	}

	@Test
	public void poolsHandOutTheAskedKindAndTakeItBack() throws Exception
	{
		GameplayTest.play();
		final GameContext g = GameplayTest.g;
		try
		{
			// Cleared so activeCount counts only the items taken here.
			g.fallingItems.clear();
			for (int kind = 0; kind < 4; kind++)
			{
				TimedSprite item = g.fallingItems.acquire(kind);
				assertEquals(kind, item.kind);
				assertEquals(1, g.fallingItems.activeCount);
				g.fallingItems.remove(item);
				assertEquals(0, g.fallingItems.activeCount);
			}
			g.fallingItems.clear();
			// Every green out and level 1 asking only green: acquire gives up, keeping the last tried (a hung one is let out on yellow).
			g.lizards.clear();
			for (int i = 0; i < 30; i++)
			{
				g.lizards.acquire(3, 0);
			}
			Thread acquire = new Thread()
			{
				public void run()
				{
					g.lizards.acquire(3, -1);
				}
			};
			// A daemon thread, so a hung acquire cannot keep the JVM alive.
			acquire.setDaemon(true);
			acquire.start();
			acquire.join(5000);
			// Read before the pattern changes, so a call that only ends once the pattern is
			// changed still counts as hung.
			boolean gaveUp = !acquire.isAlive();
			g.lizards.pattern[g.lizards.patternIndex] = 1;
			acquire.join(5000);
			assertTrue("acquire never gave up", gaveUp);
			// The 30 greens plus the one acquire kept.
			assertEquals(31, g.lizards.activeCount);
		}
		finally
		{
			g.lizards.clear();
			GameplayTest.gameOver();
		}
	}

	@Test
	public void theTableKeepsTenScoresBestFirstAndDropsTheLowest() throws Exception
	{
		HighScoreTable t = new HighScoreTable();
		// load(null) starts an empty table.
		t.load(null);
		for (int i = 1; i <= 10; i++)
		{
			t.add(i * 100, "p" + i);
		}
		assertEquals(-1, t.findSlot(50));
		// 550 lands between 500 and 600 at index 5, and 100 drops out.
		t.add(550, "new");
		PacketWriter out = new PacketWriter();
		t.save(out);
		// Saved and loaded back, so the stored form is checked too.
		t.load(new DataReader(out.toByteArray()));
		assertEquals(10, t.count);
		assertEquals("1000", t.getScore(0));
		assertEquals("new", t.getName(5));
		assertEquals("200", t.getScore(9));
	}
}
