/*
 * Stand-in for the ad SDK's client, which no registry serves. It shows no ads: start() hands
 * straight on to the game, show() to the MIDlet's end. Nothing connects to serverUrl.
 */
package ads.sdk.core;

import unnamed.iMidlet;

public class AdClient
{
	public static String serverUrl = "http://127.0.0.1:8080";
	public static String appSuffix = "j2me";

	public Object context;
	private final iMidlet midlet;

	public AdClient(iMidlet midlet)
	{
		this.midlet = midlet;
	}

	public void start()
	{
		midlet.fxStart();
	}

	public void queueAds(int[] adSlots)
	{
	}

	public void show(byte adType)
	{
		midlet.fxDestroy();
	}

	public static void shutdown()
	{
	}
}
