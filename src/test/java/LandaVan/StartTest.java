/*
 * Times the launch up to the intro, then checks that the ad client started the MIDlet, the canvas
 * is on screen, the logo loaded without an error line and the main menu lists its seven items. A
 * second test calls the MIDlet's ad-client hooks: its name and ID, the score page address it
 * opens, and continuing the game.
 */
package LandaVan;

import static LandaVan.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ads.sdk.core.AdClient;
import unnamed.iMidlet;

public class StartTest
{
	/**
	 * Milliseconds from launch to the intro image, measured in setup.
	 */
	static long toIntro;

	@BeforeClass
	public static void startGame()
	{
		long startTime = System.currentTimeMillis();
		start();
		toIntro = System.currentTimeMillis() - startTime;
	}

	@Test
	public void phoneStartsTheGameThroughTheAdClient()
	{
		assertTrue(((iMidlet) game).fxIsStarted());
		assertTrue(current());
		// one second's wait, then the logo for eight
		assertTrue(toIntro >= 9000);
		assertTrue(printed.indexOf("Error: /microforum_logo.png") < 0);
		toMainMenu();
		assertEquals(Arrays.asList(text(2), text(30), text(8) + " " + text(9) + " (5)", text(3), text(4), text(5), text(7)),
				Arrays.asList(game.menuItems).subList(0, game.menuCount));
	}

	@Test
	public void adClientCallsIntoTheMidlet()
	{
		iMidlet midlet = (iMidlet) game;
		assertEquals("Landavan", midlet.fxGetAppName());
		assertEquals(22, midlet.fxGetAppID());
		int from = printed.length();
		iMidlet.fxShowScores(view);
		// The address is built from the client's serverUrl and appSuffix fields, so it matches
		// whatever they hold.
		waitPrinted("WebPage.open " + AdClient.serverUrl + "/wap/ac_showscore.jsp?app=Landavan_" + AdClient.appSuffix, from, 1000);
		midlet.fxContinueGame();
		sleep(500);
		// fxContinueGame leaves the canvas current.
		assertTrue(current());
	}
}
