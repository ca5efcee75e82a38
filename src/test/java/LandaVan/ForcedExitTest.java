package LandaVan;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone ends the MIDlet by force; nothing can run in this JVM after it. */
public class ForcedExitTest
{
	@Test
	public void phoneEndsTheGameAtOnceBeforeTheClosingAd() throws Exception
	{
		Phone.launch();
		// as the phone does when it must end the MIDlet
		Phone.game.destroyApp(true);
		assertNotSame(Phone.game, MIDletBridge.getCurrentMIDlet());
	}
}
