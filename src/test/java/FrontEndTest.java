/*
 * Shared helpers move the menu focus, fire entries, wait for a screen to be fully shown (state -1)
 * and return to the menu. The tests use them on the menu, help, scores and exit prompt. Keys go to
 * the view as press-and-release pairs through Harness, and time advances only when a test ticks.
 * The scores test writes its rows through HighScoreTable, PacketWriter and RecordStoreLoader, and
 * deletes the record store before and after.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The front-end screens as a player reaches them from the main menu: keys in through the view,
 * screen state and stored records out. Each test ends back on the menu.
 */
public class FrontEndTest
{
	/**
	 * Key codes passed straight to the view's keyPressed and keyReleased.
	 */
	static final int UP = 1, DOWN = 6, FIRE = 8, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Moves the menu focus to the top, then down to an entry, and fires it. */
	static MainScreen select(int entry) throws Exception
	{
		MainScreen menu = Harness.toMenu();
		// i runs from -menuCount to -1 pressing UP, then from 0 to entry - 1 pressing DOWN. With
		// menuCount 8 and entry 2, that is 8 UPs then 2 DOWNs.
		for (int i = -menu.menuCount; i < entry; i++)
		{
			Harness.press(i < 0 ? UP : DOWN);
		}
		Harness.press(FIRE);
		return menu;
	}

	/** Selects an entry and waits until its screen is shown. */
	static MainScreen open(int entry, final int screen) throws Exception
	{
		final MainScreen menu = select(entry);
		// Both conditions are needed: screenState alone changes before the new screen has finished
		// showing.
		Harness.tickUntil("screen " + screen, () -> MainScreen.screenState == screen && menu.state == -1);
		return menu;
	}

	static void back(int key) throws Exception
	{
		Harness.press(key);
		// toMenu also waits until the menu is fully shown again.
		Harness.toMenu();
	}

	@Test
	public void menuMovesTheMarkerAndTheSdkEntryChangesNothing() throws Exception
	{
		// Fires entry 1 and follows with key 53 and LEFT_SOFT. Three ticks later the menu is still
		// up at state -1, nothing is unlocked, and the marker sits on the music button.
		MainScreen menu = select(1);
		Harness.press(53);
		Harness.press(LEFT_SOFT);
		Harness.tick(50, 3);
		assertEquals(6, MainScreen.screenState);
		assertEquals(-1, menu.state);
		assertFalse(menu.game.extrasUnlocked);
		assertFalse(menu.mainMenuButtons[0].focused);
		assertTrue(menu.mainMenuButtons[menu.musicButtonIndex].focused);
		// UP moves the marker to the first button and clears it from the music button, so only one
		// button is marked.
		Harness.press(UP);
		assertTrue(menu.mainMenuButtons[0].focused);
		assertFalse(menu.mainMenuButtons[menu.musicButtonIndex].focused);
	}

	@Test
	public void helpScrollsWhileDownIsHeld() throws Exception
	{
		MainScreen menu = open(4, 3);
		try
		{
			assertEquals("Help", menu.titleText);
			assertEquals(2 * 34, menu.layout.items.size());
			// 100 - 0x4e is index 22. That icon item shares its image with the first pillar sheet.
			assertSame(menu.game.lizards.pillarSheets[0].image, menu.iconItems[100 - 0x4e].image);
			// keyPressed with no keyReleased holds DOWN, so the ten ticks scroll the layout to a
			// negative offset. After the release, three more ticks leave the offset unchanged.
			GameMidlet.controller.view.keyPressed(DOWN);
			Harness.tick(50, 10);
			int held = menu.layout.scrollOffset;
			assertTrue(held < 0);
			GameMidlet.controller.view.keyReleased(DOWN);
			Harness.tick(50, 3);
			assertEquals(held, menu.layout.scrollOffset);
		}
		finally
		{
			back(LEFT_SOFT);
		}
	}

	@Test
	public void scoresShowAnEmptyTableThenTheStoredRowsHighestFirst() throws Exception
	{
		// Deleting first makes the table start empty, so only emptyLabel is laid out.
		deleteScores();
		try
		{
			MainScreen menu = open(3, 4);
			assertEquals(1, menu.layout.items.size());
			assertSame(menu.emptyLabel, menu.layout.items.elementAt(0));
			back(LEFT_SOFT);

			// Eleven rows scoring 100 to 1100 are saved, but the screen shows ten, highest first.
			// P11 with 1100 heads the list, and 200 is last, because 100 was dropped.
			HighScoreTable t = new HighScoreTable();
			for (int i = 1; i <= 11; i++)
			{
				t.add(i * 100, "P" + i);
			}
			PacketWriter w = new PacketWriter();
			t.save(w);
			RecordStoreLoader.saveRecord("/scores.dat", w);
			menu = open(3, 4);
			assertEquals(10, menu.layout.items.size());
			assertEquals("P11", menu.scoreRows[0].name);
			assertEquals("1100", menu.scoreRows[0].score);
			assertEquals("200", menu.scoreRows[9].score);
			back(LEFT_SOFT);
		}
		finally
		{
			deleteScores();
		}
	}

	static void deleteScores()
	{
		// RecordStore.deleteRecordStore throws when the store does not exist. The exception is
		// swallowed, so calling this on an empty store does nothing.
		try
		{
			RecordStore.deleteRecordStore("/scores.dat");
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void exitPromptNoReturnsToTheMenu() throws Exception
	{
		MainScreen menu = Harness.toMenu();
		// On the menu, RIGHT_SOFT raises the exit prompt and a second RIGHT_SOFT answers no. The
		// exit entry raises the same prompt, and answering no returns to the menu within two
		// ticks.
		Harness.press(RIGHT_SOFT);
		assertTrue(menu.messageActive);
		Harness.press(RIGHT_SOFT);
		assertFalse(menu.messageActive);
		select(menu.exitButtonIndex);
		assertTrue(menu.messageActive);
		Harness.press(RIGHT_SOFT);
		Harness.tick(50, 2);
		assertEquals(6, MainScreen.screenState);
		assertFalse(menu.messageActive);
	}
}
