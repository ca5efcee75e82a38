/*
 * Runs the MainPRG game as a MIDlet alongside an ad client. On the first startApp it captures the
 * current screen and starts the client. fxStart then marks the game started, restores that screen
 * and shows the game canvas. A first, non-forced destroyApp shows a closing ad and refuses to
 * exit, while forced or later requests shut the client down. bDestroyAdvShowed keeps that ad to at
 * most once.
 */
package unnamed;

import LandaVan.MainPRG;

import ads.sdk.core.WebPage;
import ads.sdk.core.AdClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class iMidlet extends MainPRG
{
	public static int APP_ID;
	public static String APP_NAME = "Landavan";// название игры
	public static String APP_IDS = "22";
	public boolean qStarted = false;
	public boolean gameMidletStarted = false;
	static iMidlet instance;
	public static AdClient wb = null;
	private static Displayable lastView;
	private static Display myDisplay;
    
	boolean bDestroyAdvShowed = false;
	public boolean fxIsStarted()
	{
		return this.gameMidletStarted;
	}
	public String fxGetAppName()
	{
		return APP_NAME;
	}
	public long fxGetAppID()
	{
		return APP_ID;
	}
	public int fxGetScore()
	{
		return 0;
	}
	public iMidlet()
	{
		// APP_ID is parsed from APP_IDS, so "22" becomes 22.
		APP_ID = Integer.parseInt(APP_IDS);
		instance = this;
	}
	
	public void fxContinueGame()
	{
	    myDisplay.setCurrent(lastView);
	    // Cleared so that a later fxStart does not switch back to this screen.
	    lastView = null;
	}
	
	public void pauseApp() {}

	public void fxStart()
	{
		try
	    {
	      this.gameMidletStarted = true;

		  if (lastView != null) myDisplay.setCurrent(lastView);
	      
	      super.showCanvas();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void fxDestroy()
	{
		try
		{
			this.bDestroyAdvShowed = true;
			destroyApp(true);
		}
		catch (Throwable ignored){}
		// Runs even if destroyApp threw, so the MIDlet still ends.
		super.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// first asked exit shows the closing ad and refuses to quit; a forced one quits at once
		if (!unconditional && !this.bDestroyAdvShowed)
		{
			this.bDestroyAdvShowed = true;
			int[] adSlots = { 5 };
			wb.queueAds(adSlots);
			wb.show((byte)16);
			throw new MIDletStateChangeException("");
		}
		// Set so that MainPRG.destroyApp's fxEnd does not show the closing ad now.
		this.bDestroyAdvShowed = true;
		AdClient.shutdown();
    
		super.destroyApp(true);
		super.notifyDestroyed();
	}

	public void startApp()
	{
		if (!this.qStarted)
		{
			this.qStarted = true;

			myDisplay = Display.getDisplay(this);
		    lastView = myDisplay.getCurrent();
		  
		    wb = new AdClient(this);
		    wb.start();
		}
	}

	public static void fxShowScores(Canvas canvas)
	{
		// The app parameter joins APP_NAME and the client's suffix with an underscore.
		WebPage.open(AdClient.serverUrl + "/wap/ac_showscore.jsp?app=" + APP_NAME + "_" + AdClient.appSuffix, instance, canvas, wb.context, null);
	}

	public static void fxEnd()
	{
		if (!instance.bDestroyAdvShowed)
		{
		   try
		   {
			   // The refusal that destroyApp(false) throws after queuing the ad is swallowed here.
			   instance.destroyApp(false);
		   }
		   catch (Exception ignored)
		   {
		   }
		}
	}

}
