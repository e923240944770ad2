/*
 * Opens the pause menu in room 0 with RIGHT_SOFT and works through its four entries: 1 opens sound
 * settings, 2 help, 3 returns to the main menu, and LEFT_SOFT closes the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void rightSoftKeyInARoomOpensThePauseMenuAndEachEntryDoesWhatItSays() throws Exception {
		Phone.startRoom();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.is("menuOpen"));
		assertEquals(0, GameScreen.pauseMenuIndex);

		// The index wraps from 0 to 3 and back again.
		Phone.press(Phone.UP);
		assertEquals(3, GameScreen.pauseMenuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameScreen.pauseMenuIndex);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.is("settingsOpen"));
		// Here DOWN mutes and UP unmutes, the reverse of the main menu's sound screen.
		Phone.press(Phone.DOWN);
		assertFalse(MidiPlayer.soundEnabled);
		Phone.press(Phone.UP);
		assertTrue(MidiPlayer.soundEnabled);
		Phone.press(Phone.FIRE);
		assertFalse(Phone.is("settingsOpen"));
		assertTrue(Phone.is("menuOpen"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.is("helpOpen"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.is("menuOpen"));

		// Two UPs from entry 2 reach entry 0, and LEFT_SOFT closes the menu with the room still in
		// state 2.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(Phone.is("menuOpen"));
		assertEquals(Byte.valueOf((byte) 2), Phone.get("gameState"));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		// UP from entry 0 wraps to entry 3, which leaves to the main menu, state 1.
		Phone.press(Phone.FIRE);
		assertEquals(Byte.valueOf((byte) 1), Phone.get("gameState"));
	}
}
