/*
 * Checks that choosing the main menu's last entry stops the game thread, clears TheMIDlet.instance
 * and leaves the emulator's current MIDlet different from the one started.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitStopsTheGameThreadAndDestroysTheMIDlet() throws Exception {
		Phone.start();
		TheMIDlet midlet = TheMIDlet.instance;
		Thread gameThread = (Thread) Phone.get("gameThread");
		// FIRE passes the logo, and UP wraps the menu from entry 0 to entry 4.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		// Only a press is sent, because Phone.press would then wait up to ten seconds for frames a
		// stopping thread never draws.
		Phone.display().keyPressed(Phone.FIRE);
		gameThread.join(5000);
		assertFalse(gameThread.isAlive());
		assertFalse(GameScreen.running);
		assertNull(TheMIDlet.instance);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
