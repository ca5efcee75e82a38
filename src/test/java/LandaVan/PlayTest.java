/*
 * Plays levels with held keys on one game that is started once: the stage choice of a new game and
 * the locked stage, steering, falls and special floor tiles, running out of time, the pause menu,
 * the save question after a cleared level, and resuming and deleting a saved slot. Each test
 * starts at the main menu with all three save slots cleared and ends back there.
 */
package LandaVan;

import static LandaVan.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A game started once; each test begins and ends in the main menu. */
public class PlayTest
{
	@BeforeClass
	public static void startGame()
	{
		start();
		toMainMenu();
	}

	@Before
	public void atMainMenuWithEmptySlots()
	{
		// The slots are cleared before each test, so the slot menu opens on the empty-slot item
		// that toStages expects.
		waitFor("the main menu", Phone::atMainMenu, 20000);
		for (int slot = 0; slot < 3; slot++)
			game.clearSaveSlot(slot);
	}

	/** Play, an empty slot and a stage: level 1 of that stage. */
	private static void newGame(String stage)
	{
		// Output is marked before the pick, so enterLevel waits only for this level's load line.
		toStages();
		int from = printed.length();
		pick(stage);
		enterLevel(from);
	}

	private static void toStages()
	{
		pick(text(2));
		// Each wait pairs the first item with a selectStartTime of -1, the menu's settled state,
		// so the next pick lands on the new list.
		waitFor("the save slots", () -> text(26).equals(game.menuItems[0]) && MainPRG.selectStartTime == -1L, 5000);
		pick(text(26));
		waitFor("the stages", () -> text(36).equals(game.menuItems[0]) && MainPRG.selectStartTime == -1L, 5000);
	}

	@Test
	public void newGameStartsLevelOneOfTheStage()
	{
		toStages();
		// A new game offers three open stages, the locked fourth (text 30) and back.
		assertArrayEquals(new String[] { text(36), text(37), text(38), text(30), text(12) },
				Arrays.copyOf(game.menuItems, game.menuCount));
		// the locked last stage does nothing
		pick(text(30));
		sleep(2000);
		// After two seconds the list is unchanged.
		assertEquals(text(36), game.menuItems[0]);
		pick(text(12));
		waitFor("the main menu", Phone::atMainMenu, 5000);
		// every best time at its goal opens the last stage
		for (int level = 0; level < 20; level++)
		{
			// Best times are stored as tens and units digits, two bytes per level from 32;
			// goalScores holds the time each level must meet.
			MainPRG.saveData[32 + level * 2] = (byte) (MainPRG.goalScores[level] / 10);
			MainPRG.saveData[33 + level * 2] = (byte) (MainPRG.goalScores[level] % 10);
		}
		toStages();
		// With every goal met, the fourth item reads text 39.
		assertEquals(text(39), game.menuItems[3]);
		// These 99 s times stay in saveData for later tests, since the setup before each test
		// clears only the save slots.
		for (int i = 32; i < 72; i++)
			MainPRG.saveData[i] = 9;
		int from = printed.length();
		pick(text(37));
		enterLevel(from);
		// The stage starts on map 01.
		assertTrue(printed.indexOf("Loading map /pics/map01.MAP", from) >= 0);
		assertEquals(1, MainPRG.levelNumber);
		assertEquals(2, MainPRG.stageIndex);
		// parTimes[0] plus level 1's bonus cut by 13% on stage 2
		assertEquals(40 + 43, MainPRG.timerBase);
		quitLevel();
	}

	private static void hold(int key, long millis)
	{
		// Unlike tap, which lets go once the game has taken the key, this keeps the key down for
		// the whole span.
		view.keyPressed(key);
		sleep(millis);
		view.keyReleased(key);
	}

	private static int tileUnderBall()
	{
		// Reads the layer-0 tile under the ball's x and z world position.
		return game.level.getTile(MainPRG.ballX, MainPRG.ballZ, 0);
	}

	@Test
	public void keysSteerTheBallAndTheFloorActs()
	{
		newGame(text(36));
		int start = MainPRG.secondsLeft;
		// The acorn check compares against start, so the test first sees the timer running.
		waitFor("the timer", () -> MainPRG.secondsLeft < start, 2000);
		// up rolls the ball along the diagonal over the acorn: +10 s
		view.keyPressed(UP);
		waitFor("the acorn", () -> MainPRG.collectedCount == 1, 5000);
		assertTrue(MainPRG.speed > 0.0F);
		assertTrue(MainPRG.secondsLeft > start);
		view.keyReleased(UP);
		// down brakes, before the goal
		float rolling = MainPRG.speed;
		view.keyPressed(DOWN);
		// Braking ends when speed reaches 0 or less.
		waitFor("the brake", () -> MainPRG.speed <= 0.0F, 3000);
		view.keyReleased(DOWN);
		assertTrue(rolling > 0.0F);
		// left and right turn
		float heading = MainPRG.heading;
		hold(LEFT, 300);
		// Left lowers the heading and right raises it.
		assertTrue(MainPRG.heading < heading);
		heading = MainPRG.heading;
		hold(RIGHT, 300);
		assertTrue(MainPRG.heading > heading);
		// turned towards -z, the ball leaves the floor: a fall costs 5 s and puts it back
		hold(LEFT, 2500);
		view.keyPressed(UP);
		// playerState is 0x100 while falling and 0 once the ball is back in play.
		waitFor("the fall", () -> MainPRG.playerState == 0x100, 10000);
		view.keyReleased(UP);
		int falling = MainPRG.secondsLeft;
		waitFor("the way back", () -> MainPRG.playerState == 0, 5000);
		// The ball returns to the centre of the last safe cell: cell 2 gives (2 + 0.5)·70 = 175.
		assertEquals((MainPRG.safeTileX + 0.5F) * 70.0F, MainPRG.ballX, 0.01F);
		assertEquals((MainPRG.safeTileZ + 0.5F) * 70.0F, MainPRG.ballZ, 0.01F);
		// The fall costs 5 s, so with at least one more tick the count drops 6 or more below its
		// value at the fall.
		waitFor("the penalty", () -> MainPRG.secondsLeft <= falling - 6, 2000);
		quitLevel();

		// level 2: speed-up, slow and disappearing tiles
		fillSlot(0, 2, 1, 40);
		resumeSlot(0);
		view.keyPressed(UP);
		waitFor("the speed-up", () -> MainPRG.speed > 100.0F, 5000);
		// Tile 8 pushes the speed past 100, and tile 9 brings maxSpeed to 17.5.
		assertEquals(8, tileUnderBall());
		waitFor("the slow tile", () -> MainPRG.maxSpeed == 17.5F, 5000);
		assertEquals(9, tileUnderBall());
		view.keyReleased(UP);
		// the ball stopped on a disappearing tile drops through it
		tap(STAR);
		waitFor("the pause", () -> view.paused, 5000);
		// The ball is set while the game is paused, current and previous positions alike: 175 and
		// 8·70 + 35 = 595 are the middle of column 2, row 8, with zero speed.
		MainPRG.ballX = MainPRG.prevBallX = 175.0F;
		MainPRG.ballZ = MainPRG.prevBallZ = 8 * 70 + 35;
		MainPRG.speed = 0.0F;
		tap(STAR);
		waitFor("the fall", () -> MainPRG.playerState == 0x100, 3000);
		// The fall happens in row 8, the cell the ball was placed on.
		assertEquals(8, (int) (MainPRG.ballZ / 70.0F));
		waitFor("the way back", () -> MainPRG.playerState == 0, 5000);
		// After the fall, that cell of the map reads 10.
		assertEquals(10, game.level.tiles[0][2][8]);
		quitLevel();
	}

	@Test
	public void timeUpEndsTheGame()
	{
		newGame(text(36));
		int from = printed.length();
		// Moving timerStamp back by secondsLeft - 2 seconds leaves about two seconds on the clock;
		// with 60 left it moves back 58000 ms.
		MainPRG.timerStamp -= (MainPRG.secondsLeft - 2) * 1000L;
		// Text 22 is printed first, then text 18, and then the game returns to the main menu.
		waitPrinted(text(22), from, 10000);
		waitPrinted(text(18), from, 10000);
		waitFor("the main menu", Phone::atMainMenu, 10000);
	}

	@Test
	public void pauseMenu()
	{
		newGame(text(36));
		tap(STAR);
		// summaryCount 5 marks the five lines of the pause menu, each with its key.
		waitFor("the pause menu", () -> MainPRG.summaryCount == 5, 5000);
		assertArrayEquals(new String[] { text(13), "* - " + text(42), "1 - " + text(5), "2 - " + text(8) + " " + text(9),
				"# - " + text(7) }, Arrays.copyOf(MainPRG.summaryLines, 5));
		// timerStamp read during the pause must be unchanged once play resumes after help and the
		// sound toggles.
		long frozen = MainPRG.timerStamp;
		int from = printed.length();
		// Key 1 opens help from the pause; fire leaves it, and the level is then neither paused
		// nor showing a menu.
		tap('1');
		waitPrinted(text(14), from, 5000);
		tap(FIRE);
		waitFor("the level", () -> !view.paused && !view.suppressMenu, 5000);
		tap(STAR);
		waitFor("the pause", () -> view.paused, 5000);
		tap('2');
		// Each press of key 2 toggles soundOn.
		assertFalse(MainPRG.soundOn);
		tap('2');
		assertTrue(MainPRG.soundOn);
		tap(STAR);
		waitFor("the level", () -> !view.paused, 5000);
		assertEquals(frozen, MainPRG.timerStamp);
		quitLevel();
	}

	/** Rolls to the goal and answers the save question once it waits for a key. */
	private static void clearLevelAndAnswer(char key)
	{
		int from = printed.length();
		view.keyPressed(UP);
		// Up is held until the level-cleared text is printed after the marked point.
		waitPrinted(text(23), from, 15000);
		view.keyReleased(UP);
		// the message stays 3.3 s before the question
		sleep(4000);
		// summaryLines[0] reading text 27 shows that the save question is waiting.
		assertEquals(text(27), MainPRG.summaryLines[0]);
		tap(key);
	}

	@Test
	public void saveQuestionAfterAClearedLevel() throws Exception
	{
		newGame(text(36));
		int from = printed.length();
		// Key 1 saves, so slot 0 then holds level 2, medal 1 and the seconds left.
		clearLevelAndAnswer('1');
		int left = MainPRG.secondsLeft;
		waitPrinted("Loading map /pics/map02.MAP", from, 10000);
		assertEquals(2, game.getRecordLevel(0));
		assertEquals(1, game.getRecordMedal(0));
		assertEquals(left, game.getRecordScore(0));
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("LandaVanData", false);
		String record = new String(store.getRecord(1));
		// The record keeps slot 0 at offset 8 as digits: level 02, stage 1, then the time in three
		// digits; for example, 57 s gives "057".
		assertEquals("021" + (left / 100) + (left / 10 % 10) + (left % 10), record.substring(8, 14));
		enterLevel(from);

		from = printed.length();
		// Key 2 goes on without saving, so slot 0 still says level 2 while map 03 loads.
		clearLevelAndAnswer('2');
		waitPrinted("Loading map /pics/map03.MAP", from, 10000);
		assertEquals(2, game.getRecordLevel(0));
		enterLevel(from);
		quitLevel();
	}

	@Test
	public void savedGameResumesAndIsDeleted()
	{
		// Slot 0 at level 2, stage 3, 123 s.
		fillSlot(0, 2, 3, 123);
		resumeSlot(0);
		assertEquals(2, MainPRG.levelNumber);
		assertEquals(3, MainPRG.stageIndex);
		// the stored time plus level 2's bonus cut by 26% on stage 3
		assertEquals(123 + 33, MainPRG.timerBase);
		quitLevel();

		pick(text(2));
		// With one slot filled, the slot menu has five items, with the filled slot first.
		waitFor("the save slots", () -> MainPRG.selectStartTime == -1L && game.menuCount == 5, 5000);
		assertEquals(text(25) + " 1", game.menuItems[0]);
		pick(text(31));
		// The delete list has four items; deleting the filled slot returns to the five-item slot
		// menu with the empty item first again.
		waitFor("the slots to delete", () -> MainPRG.selectStartTime == -1L && game.menuCount == 4, 5000);
		pick(text(25) + " 1");
		waitFor("the emptied slot", () -> MainPRG.selectStartTime == -1L && game.menuCount == 5
				&& text(26).equals(game.menuItems[0]), 5000);
		assertFalse(game.hasRecord(0));
		// Back leads to the main menu for the next test.
		pick(text(12));
	}
}
