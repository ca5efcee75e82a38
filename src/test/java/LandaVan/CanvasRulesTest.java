/*
 * Checks rules of GameCanvas that need no play: the cosine table for whole degrees, the inverse
 * cosine and tangent searches in radians, the key-state table, loading a model from a file that
 * holds no world, and leaving paused time out of elapsed time. One canvas is built for the class
 * on the launched MIDlet, and every test shares it.
 */
package LandaVan;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's own rules: its cosine table, angle searches, key states, model loading and paused time. */
public class CanvasRulesTest
{
	static GameCanvas canvas;

	/**
	 * Phone.launch runs first so that Phone.game exists, and the canvas is then built on it and
	 * initialised once.
	 */
	@BeforeClass
	public static void canvas()
	{
		Phone.launch();
		canvas = new GameCanvas(Phone.game);
		canvas.initCanvas();
	}

	@Test
	public void cosineTable()
	{
		// Values are cosines times 100, cut to whole numbers: cos 45° ≈ 0.707 gives 70, and cos
		// 338° ≈ 0.927 gives 92.
		assertEquals(100, canvas.getCosine(0));
		assertEquals(96, canvas.getCosine(11));
		assertEquals(70, canvas.getCosine(45));
		assertEquals(0, canvas.getCosine(90));
		assertEquals(-100, canvas.getCosine(180));
		assertEquals(92, canvas.getCosine(338));
		// out of range
		assertEquals(0, canvas.getCosine(360));
		// Neither end wraps: 360 does not give the value for 0, which would be 100.
		assertEquals(0, canvas.getCosine(-1));
	}

	@Test
	public void angleSearches()
	{
		assertEquals(Math.PI / 2, canvas.arcCos(0.0F), 1e-6);
		assertEquals(0.0, canvas.arcCos(1.0F), 1e-6);
		assertEquals(Math.PI, canvas.arcCos(-1.0F), 1e-6);
		// The ±0.5 cases get a tolerance of 0.01, while 0 and ±1 are held to 1e-6, so only those
		// points must come out exact.
		assertEquals(Math.acos(0.5), canvas.arcCos(0.5F), 0.01);
		assertEquals(Math.acos(-0.5), canvas.arcCos(-0.5F), 0.01);
		assertEquals(Math.PI / 4, canvas.arcTan(1.0F), 0.01);
		// a negative ratio gives the angle between pi/2 and pi
		assertEquals(3 * Math.PI / 4, canvas.arcTan(-1.0F), 0.01);
		// A very large ratio must reach pi/2 within 1e-6, the limit of the tangent's range.
		assertEquals(Math.PI / 2, canvas.arcTan(1e6F), 1e-6);
	}

	@Test
	public void keyStates()
	{
		canvas.setKeyState(49, true);
		canvas.setKeyState(-5, true);
		canvas.setKeyState(300, true);
		assertTrue(canvas.isKeyDown(49));
		assertTrue(canvas.isKeyDown(-5));
		// Code 5 stays up even though -5 is down, so the two signs are kept apart; 300 was set
		// without an error and still reads as up.
		assertFalse(canvas.isKeyDown(5));
		assertFalse(canvas.isKeyDown(300));
		// a key counts once
		assertTrue(canvas.consumeKey(49));
		assertFalse(canvas.consumeKey(49));
		// Consuming a key that is not down returns false.
		assertFalse(canvas.consumeKey(0));
		// clearStates drops every key, game keys with negative codes included.
		canvas.clearStates();
		assertFalse(canvas.isKeyDown(-5));
	}

	@Test
	public void modelWithoutWorldIsNotAdded()
	{
		// a PNG loads as an Image2D alone
		canvas.loadModel(5, "/mesh/ball.png", "/mesh/ball.png", null, false);
		// Slot 5 of meshes stays null when the loaded file holds no world.
		assertNull(canvas.meshes[5]);
	}

	@Test
	public void pausedTimeIsNotCounted() throws InterruptedException
	{
		// Elapsed time is read at the first pause. After 300 ms of sleep, a second pause and a
		// resume, it must still be within 50 ms of that reading, so the sleep is not counted.
		canvas.pause();
		long paused = canvas.getElapsedTime();
		Thread.sleep(300);
		canvas.pause();
		canvas.resume();
		assertEquals(paused, canvas.getElapsedTime(), 50);
	}
}
