/*
 * Checks that after start the screen size constants and the back buffer the game draws into are
 * all 176 by 220.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DeviceSettingsTest {
	@Test
	public void settingK700CGivesA176x220ScreenAndBackBuffer() throws Exception {
		Phone.start();
		Image backBuffer = (Image) Phone.get("backBuffer");
		assertEquals(176, GameScreen.DEFAULT_SCREEN_WIDTH);
		assertEquals(220, GameScreen.DEFAULT_SCREEN_HEIGHT);
		assertEquals(176, backBuffer.getWidth());
		assertEquals(220, backBuffer.getHeight());
	}
}
