/*
 * Drives the main menu through key taps: cursor wrap, the volume steps of the sound item, the
 * about text that scrolls by itself, paged help, the exit path that writes the record store, the
 * turned screen layout, and saved settings that last over a restart. The game is started once. A
 * test that exits leaves the game thread ended, and the setup before the next test then restarts
 * the MIDlet in the same emulator, whose record stores remain, and waits for the main menu.
 */
package LandaVan;

import static LandaVan.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's items. A test that ends the game leaves the next one to start it again. */
public class MenuTest
{
	@BeforeClass
	public static void startGame()
	{
		start();
		toMainMenu();
	}

	@Before
	public void runningAtMainMenu()
	{
		// If the game thread is no longer alive, the previous test exited the game.
		if (!game.gameThread.isAlive())
		{
			restart();
			toMainMenu();
		}
		waitFor("the main menu", Phone::atMainMenu, 20000);
	}

	@Test
	public void cursorWrapsAndFirePicksAfterTheTurn()
	{
		assertEquals(0, game.menuCursor);
		tap(menuUp());
		// Up from the first item wraps the cursor to the last.
		assertEquals(game.menuCount - 1, game.menuCursor);
		tap(menuDown());
		assertEquals(0, game.menuCursor);
		tap(menuDown());
		assertEquals(1, game.menuCursor);
		tap(menuUp());
		int from = printed.length();
		pick(text(5));
		// Help shows its text only after a delay: none within one second of fire, then the text
		// within two more seconds.
		sleep(1000);
		assertTrue(printed.indexOf(text(14), from) < 0);
		waitPrinted(text(14), from, 2000);
		// Fire closes help, so the next test finds the main menu.
		tap(FIRE);
	}

	@Test
	public void soundItemStepsTheVolumeDown()
	{
		String sound = text(8) + " " + text(9);
		// Each pick lowers the volume by one, down to 0. The label then shows the level in
		// brackets or, at 0, text 10 in place of text 9.
		for (int volume = MainPRG.volumeLevel - 1; volume >= 0; volume--)
		{
			String item = game.menuItems[2];
			pick(item);
			// item holds the label from before the pick, so the wait ends when the label changes.
			waitFor("the sound item", () -> !item.equals(game.menuItems[2]), 5000);
			assertEquals(volume, MainPRG.volumeLevel);
			assertEquals(volume > 0 ? sound + " (" + volume + ")" : text(8) + " " + text(10), game.menuItems[2]);
		}
		// At volume 0, player 1 is not started; one more pick wraps the volume back to 5 and
		// starts it again.
		assertNotEquals(Player.STARTED, view.players[1].getState());
		pick(game.menuItems[2]);
		waitFor("the sound item", () -> (sound + " (5)").equals(game.menuItems[2]), 5000);
		assertEquals(Player.STARTED, view.players[1].getState());
	}

	@Test
	public void aboutScrollsByItselfAndHelpPages()
	{
		assertEquals("Version 1.0.0", MainPRG.texts.loadLines("/game_about.txt")[7] + game.getAppProperty("MIDlet-Version"));
		int from = printed.length();
		pick(text(4));
		waitPrinted(text(14), from, 3000);
		sleep(1000);
		// The about screen must change between two captures taken a second apart, so it scrolls on
		// its own.
		int[] shown = screen();
		sleep(1000);
		assertFalse(Arrays.equals(shown, screen()));
		tap(FIRE);
		waitFor("the main menu", Phone::atMainMenu, 5000);

		from = printed.length();
		pick(text(5));
		waitPrinted(text(14), from, 3000);
		sleep(500);
		int[] first = screen();
		sleep(1000);
		// Help stays still with no key pressed, changes on down and returns to the first capture
		// on up.
		assertArrayEquals(first, screen());
		tap(menuDown());
		sleep(500);
		assertFalse(Arrays.equals(first, screen()));
		tap(menuUp());
		sleep(500);
		assertArrayEquals(first, screen());
		tap(FIRE);
	}

	@Test
	public void exitStoresTheSettingsAndEndsThroughTheClosingAd() throws Exception
	{
		// Volume 2 is set just before exit, so the record's first byte shows the current volume.
		MainPRG.volumeLevel = 2;
		exitGame();
		byte[] record = MIDletBridge.getRecordStoreManager().openRecordStore("LandaVanData", false).getRecord(1);
		// Each saveData byte is stored as its digit character, byte plus 48, so '2' in the first
		// place also shows that saveData[0] holds the volume.
		assertEquals('2', record[0]);
		for (int i = 0; i < record.length; i++)
			assertEquals(MainPRG.saveData[i] + 48, record[i]);
	}

	@Test
	public void controlLayoutTurnsTheScreenAtTheNextStart()
	{
		// The layout and width are read before the change, so the test works from either layout.
		boolean turned = GameCanvas.landscape;
		int width = view.width;
		pick(text(3));
		waitFor("the options", () -> game.menuItems[0].startsWith(text(32)) && MainPRG.selectStartTime == -1L, 5000);
		// The option item shows the label of the current layout, and picking it flips the label.
		assertEquals(text(32) + " " + game.soundLabel(turned), game.menuItems[0]);
		pick(game.menuItems[0]);
		// the restart message waits for fire, then the options come back
		answerMessages("the options", () -> (text(32) + " " + game.soundLabel(!turned)).equals(game.menuItems[0])
				&& MainPRG.selectStartTime == -1L);
		// The layout flag itself does not change until the game starts again.
		assertEquals(turned, GameCanvas.landscape);
		pick(text(12));
		waitFor("the main menu", Phone::atMainMenu, 5000);
		exitGame();
		restart();
		toMainMenu();
		assertEquals(!turned, GameCanvas.landscape);
		// After the restart the screen is turned, so the new height equals the old width.
		assertEquals(width, view.height);
		// the direction keys turn with the screen
		tap(turned ? DOWN : RIGHT);
		// In the new layout the other key pair moves the cursor: down is RIGHT when the screen was
		// portrait before and DOWN when it was landscape.
		assertEquals(1, game.menuCursor);
		tap(turned ? UP : LEFT);
		assertEquals(0, game.menuCursor);
	}

	@Test
	public void savedDataLastsToTheNextStart()
	{
		// Sets the volume, a medal, the six bytes of slot 1 at 16 (level 07, stage 2, 123 s), a
		// best time and the layout byte, then resets them in memory so that only the record store
		// can bring them back.
		boolean turned = GameCanvas.landscape;
		MainPRG.volumeLevel = 3;
		MainPRG.medalsEarned[1] = true;
		byte[] slot = { 0, 7, 2, 1, 2, 3 };
		System.arraycopy(slot, 0, MainPRG.saveData, 16, 6);
		// best time of level 5
		MainPRG.saveData[40] = 4;
		MainPRG.saveData[41] = 2;
		// saveData[7] is written opposite to the current layout, so the screen comes back turned
		// after the restart.
		MainPRG.saveData[7] = (byte) (turned ? 0 : 1);
		exitGame();
		// A null saveData makes the restart read it from the store.
		MainPRG.saveData = null;
		MainPRG.medalsEarned[1] = false;
		MainPRG.volumeLevel = 5;
		restart();
		toMainMenu();
		assertEquals(3, MainPRG.volumeLevel);
		assertTrue(MainPRG.medalsEarned[1]);
		assertArrayEquals(slot, Arrays.copyOfRange(MainPRG.saveData, 16, 22));
		assertEquals(4, MainPRG.saveData[40]);
		assertEquals(2, MainPRG.saveData[41]);
		assertEquals(!turned, GameCanvas.landscape);
		// The medal shows as text 16 in place of text 30, and the volume label carries 3.
		assertEquals(text(16), game.menuItems[1]);
		assertEquals(text(8) + " " + text(9) + " (3)", game.menuItems[2]);
	}
}
