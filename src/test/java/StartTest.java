import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start path, run by the game's own loop: loading text, the two logos, the sound prompt
 * (answered "off"), the asset screen (left with 5), then the menu.
 */
public class StartTest
{
	@Test
	public void startsThroughLogosAndSoundPromptToTheMenu() throws Exception
	{
		GameContext ctx = Harness.start();
		// The path is recorded once, when the first test in the JVM starts the game.
		assertEquals("9 2 10 11 6", Harness.startPath);
		MainScreen menu = Harness.toMenu();
		assertEquals("Play", menu.mainMenuButtons[menu.playButtonIndex].lines.elementAt(0));
		assertEquals(8, menu.menuCount);
		// The sound prompt was answered "off" during the start.
		assertFalse(ctx.music.enabled);
		assertNotNull(ctx.coconuts);
	}
}
