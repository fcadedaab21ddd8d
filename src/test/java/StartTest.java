import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start path: loading text, the two logos, the sound prompt, the asset screen, the menu.
 */
public class StartTest
{
	@Test
	public void startsThroughLogosAndSoundPromptToTheMenu() throws Exception
	{
		GameContext ctx = Harness.start();
		final MainScreen menu = (MainScreen) ctx.canvas.getScreen(1);
		StringBuffer seen = new StringBuffer();
		int last = -1;
		long end = System.currentTimeMillis() + 60000;
		while (MainScreen.screenState != 6 && System.currentTimeMillis() < end)
		{
			if (MainScreen.screenState != last)
			{
				last = MainScreen.screenState;
				seen.append(last).append(' ');
			}
			if (last == 10 && menu.state == -1 && menu.offset == 0)
			{
				Harness.press(-7);
			}
			if (last == 11 && menu.state == -1 && menu.assetIndex == 0x37)
			{
				Harness.press(53);
			}
			Thread.sleep(5);
		}
		assertEquals("9 2 10 11 ", seen.toString());
		assertEquals("Play", ctx.getText(1));
		assertEquals(8, menu.menuCount);
		assertFalse(ctx.music.enabled);
		assertNotNull(menu.mainMenuButtons);
	}
}
