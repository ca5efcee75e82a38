/*
 * Plays level 20 from a filled save slot to earn the first medal, then uses the menu item that the
 * medal unlocks to run a timed trial. The tests run in name order, so the medal test comes first.
 * The trial depends on it, and both share one game that is started once for the class.
 */
package LandaVan;

import static LandaVan.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage medal, then the time trial that it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MedalTest
{
	@BeforeClass
	public static void startGame()
	{
		start();
		toMainMenu();
	}

	@Test
	public void levelTwentyClearedWinsTheStageMedal()
	{
		// Before the medal, the second main-menu item is text 30; after it, the item is text 16.
		assertEquals(text(30), game.menuItems[1]);
		// Slot 0 gets level 20, stage 1 and 90 s, so resuming it goes straight to that level.
		fillSlot(0, 20, 1, 90);
		int from = printed.length();
		resumeSlot(0);
		assertEquals(20, MainPRG.levelNumber);
		view.keyPressed(UP);
		// Up stays held until the exit line is printed after the point noted before resuming.
		waitPrinted("Exiting!", from, 10000);
		view.keyReleased(UP);
		waitFor("the medal", () -> MainPRG.medalsEarned[0], 5000);
		// The messages after the level wait for fire, so answerMessages presses it until the main
		// menu is back.
		answerMessages("the main menu", Phone::atMainMenu);
		assertEquals(text(16), game.menuItems[1]);
		// This clear sets only medal 0.
		assertFalse(MainPRG.medalsEarned[1]);
	}

	@Test
	public void timeTrialTimesALevelAndStoresTheBestTime()
	{
		pick(text(16));
		// selectStartTime of -1 marks the list as settled, and the list is ready when item 0 reads
		// level 1.
		waitFor("the level list", () -> MainPRG.selectStartTime == -1L && game.menuItems[0].equals(text(15) + " 1"), 5000);
		assertEquals(text(15) + " 18", game.menuItems[4]);
		assertEquals(text(12), game.menuItems[7]);
		// the list turns on as a ring
		tap(menuDown());
		tap(menuDown());
		// After two steps down, the first shown item is level 3, so the shown window follows the
		// cursor.
		assertEquals(text(15) + " 3", game.menuItems[0]);
		tap(menuUp());
		tap(menuUp());
		assertEquals(text(15) + " 1", game.menuItems[0]);
		int from = printed.length();
		pick(text(15) + " 1");
		enterLevel(from);
		// The trial runs the level in endless mode, where secondsLeft counts up.
		assertTrue(MainPRG.endlessMode);
		waitFor("the time counting up", () -> MainPRG.secondsLeft == 1, 3000);
		view.keyPressed(UP);
		waitPrinted(text(57), from, 15000);
		view.keyReleased(UP);
		int time = MainPRG.secondsLeft;
		// The best time of level 1 is stored as tens and units in saveData 32 and 33; for example,
		// 47 s gives 4 and 7.
		assertEquals(time / 10, MainPRG.saveData[32]);
		assertEquals(time % 10, MainPRG.saveData[33]);
		waitFor("the main menu", Phone::atMainMenu, 15000);
		// Returning to the menu clears endless mode.
		assertFalse(MainPRG.endlessMode);
	}
}
