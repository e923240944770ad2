/*
 * Checks that start ends at the logo, state 0, and that a key, here UP, opens the main menu on
 * entry 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void flashAndSplashPassToTheLogoAndAKeyOpensTheMainMenu() throws Exception {
		Phone.start();
		assertEquals(Byte.valueOf((byte) 0), Phone.get("gameState"));
		Phone.press(Phone.UP);
		assertEquals(Byte.valueOf((byte) 1), Phone.get("gameState"));
		assertEquals(Integer.valueOf(0), Phone.get("menuIndex"));
	}
}
