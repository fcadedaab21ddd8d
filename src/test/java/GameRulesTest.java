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
			for (int kind = 0; kind < 3; kind++)
			{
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
				h.setPosX(g.player.getPixelX() - 2);
				h.setPosY(g.player.getPixelY());
				Harness.tick(1, 1);
				assertFalse("kind " + kind, h.active);
				assertTrue("kind " + kind, gs.hurtFlash);
			}
			JumperSprite p = g.player;
			Method multiplier = GameScreen.class.getDeclaredMethod("scoreMultiplier", new Class[] { int.class });
			multiplier.setAccessible(true);
			p.setStatus(0);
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
			g.lives = 1;
			gs.continues = 0;
			g.score = 0;
			Harness.tickUntil("the scores", new Harness.Condition() { public boolean holds() { return MainScreen.screenState == 4 && GameplayTest.menu.state == -1; } });
			Harness.press(-6);
			Harness.toMenu();
		}
	}

	@Test
	public void poolsHandOutTheAskedKindAndTakeItBack() throws Exception
	{
		GameContext g = Harness.start();
		Harness.toMenu();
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
	}

	@Test
	public void theTableKeepsTenScoresBestFirstAndDropsTheLowest() throws Exception
	{
		HighScoreTable t = new HighScoreTable();
		t.load(null);
		for (int i = 1; i <= 10; i++)
		{
			t.add(i * 100, "p" + i);
		}
		assertEquals(-1, t.findSlot(50));
		t.add(550, "new");
		PacketWriter out = new PacketWriter();
		t.save(out);
		t.load(new DataReader(out.toByteArray()));
		assertEquals(10, t.count);
		assertEquals("1000", t.getScore(0));
		assertEquals("new", t.getName(5));
		assertEquals("200", t.getScore(9));
	}
}
