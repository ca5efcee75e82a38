package LandaVan;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game as the phone does (MicroEmulator with no window) and plays it through the
 * canvas's key events. In package LandaVan so that the tests can read the game's state.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;
	static final StringBuffer printed = new StringBuffer();
	static MainPRG game;
	static GameCanvas view;

	static
	{
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				out.write(b);
				printed.append((char) b);
			}
		}, true));
	}

	/** Starts the MIDlet as the phone does. */
	static void launch()
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Landavan.jad",
				"unnamed.iMidlet" });
		attach();
	}

	/** Starts the MIDlet and waits for the intro prompt. */
	static void start()
	{
		launch();
		waitFor("the intro", () -> view.images[21] != null, 30000);
	}

	/** Starts the MIDlet again in the same phone, which keeps its record stores. */
	static void restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		waitFor("the intro", () -> view.images[21] != null, 30000);
	}

	private static void attach()
	{
		game = (MainPRG) MIDletBridge.getCurrentMIDlet();
		view = game.view;
	}

	/** From the intro to the main menu. */
	static void toMainMenu()
	{
		tap(FIRE);
		waitFor("the main menu", Phone::atMainMenu, 10000);
	}

	/** After a level is chosen: waits for its fly-in and skips it with fire. */
	static void enterLevel(int from)
	{
		waitPrinted("LoadImage2D Successful: /mesh/bkg_", from, 20000);
		waitFor("the fly-in", () -> !view.overlayEnabled, 5000);
		for (int i = 0; i < 20 && !view.overlayEnabled; i++)
		{
			tap(FIRE);
			sleep(500);
		}
		waitFor("the level", () -> view.overlayEnabled, 1000);
	}

	/** Writes a save slot as saveRecord does: level, stage and time in digits. */
	static void fillSlot(int slot, int level, int stage, int time)
	{
		byte[] digits = { (byte) (level / 10), (byte) (level % 10), (byte) stage, (byte) (time / 100),
				(byte) (time / 10 % 10), (byte) (time % 10) };
		System.arraycopy(digits, 0, MainPRG.saveData, slot * 8 + 8, 6);
	}

	static void resumeSlot(int slot)
	{
		pick(text(2));
		waitFor("the save slots", () -> MainPRG.selectStartTime == -1L && game.menuItems[slot].startsWith(text(25)), 5000);
		int from = printed.length();
		pick(game.menuItems[slot]);
		enterLevel(from);
	}

	/** Leaves a level through the pause menu. */
	static void quitLevel()
	{
		tap(STAR);
		waitFor("the pause", () -> view.paused, 5000);
		tap(HASH);
		waitFor("the main menu", Phone::atMainMenu, 20000);
	}

	static boolean atMainMenu()
	{
		return text(2).equals(game.menuItems[0]) && game.menuItems[game.menuCount - 1].equals(text(7))
				&& MainPRG.selectStartTime == -1L && view.isShown();
	}

	static String text(int line)
	{
		return MainPRG.texts.getLine(line);
	}

	static boolean current()
	{
		return Display.getDisplay(game).getCurrent() == view;
	}

	/**
	 * The game reads a game key (negative code) from keyStates alone. keyPressed sets that before
	 * the code's own state, so the game may take the key and clear its states in between.
	 */
	static boolean down(int key)
	{
		return key < 0 ? view.keyStates[view.getGameAction(key)] : view.isKeyDown(key);
	}

	/** Presses a key and lets it go once the game has taken it, and gives the game time to act on it. */
	static void tap(int key)
	{
		view.keyPressed(key);
		waitFor("key " + key + " taken", () -> !down(key), 10000);
		view.keyReleased(key);
		sleep(50);
	}

	/** Moves the menu cursor to the item and picks it. */
	static void pick(String item)
	{
		int index = 0;
		while (index < game.menuCount && !game.menuItems[index].equals(item))
			index++;
		if (index == game.menuCount)
			fail("no menu item " + item);
		while (game.menuCursor != index)
			tap(menuDown());
		tap(FIRE);
	}

	/** The keys that move the menu cursor down and up; the turned layout swaps them. */
	static int menuDown()
	{
		return GameCanvas.landscape ? RIGHT : DOWN;
	}

	static int menuUp()
	{
		return GameCanvas.landscape ? LEFT : UP;
	}

	/** Fire for each message box that waits for it, until the game is done with them. */
	static void answerMessages(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			if (Arrays.toString(game.gameThread.getStackTrace()).contains("showScrollingText"))
				tap(FIRE);
			sleep(100);
		}
		waitFor(what, done, 1000);
	}

	/** Exit from the main menu: the game ends through the closing-ad path. */
	static void exitGame()
	{
		pick(text(7));
		waitFor("the end of the game", () -> !game.gameThread.isAlive() && MIDletBridge.getCurrentMIDlet() != game, 10000);
	}

	/** The back buffer's pixels. */
	static int[] screen()
	{
		int[] pixels = new int[view.width * view.height];
		view.buffer.getRGB(pixels, 0, view.width, 0, 0, view.width, view.height);
		return pixels;
	}

	static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("waited " + millis + " ms for " + what + ", the game at "
						+ Arrays.toString(game.gameThread.getStackTrace()));
			sleep(10);
		}
	}

	/** Waits for the game to print the line after the given point of its output. */
	static void waitPrinted(String line, int from, long millis)
	{
		waitFor("\"" + line + "\"", () -> printed.indexOf(line, from) >= 0, millis);
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
