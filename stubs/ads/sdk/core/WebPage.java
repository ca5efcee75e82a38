/*
 * Stand-in for the ad SDK's web page view, which no registry serves. It has no browser: it prints
 * the address it was asked to open and leaves the game on screen.
 */
package ads.sdk.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class WebPage
{
	public static void open(String url, MIDlet midlet, Canvas canvas, Object context, Object extra)
	{
		System.out.println("WebPage.open " + url);
	}
}
