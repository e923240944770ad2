/*
 * Tests the main menu, which is opened once from the logo and shared by every test here, so each
 * test must leave it back in list mode 0. It covers wrapping of the five entries, the sound toggle
 * with its menu music, and scrolling of the help and info texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void openTheMainMenu() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
	}

	/**
	 * Selects an entry and opens it with FIRE.
	 */
	private static void choose(int menuIndex) {
		to(menuIndex);
		Phone.press(Phone.FIRE);
	}

	/**
	 * Steps down until the entry is selected; since DOWN wraps, any index from 0 to 4 is reached,
	 * but any other index keeps the loop going.
	 */
	private static void to(int menuIndex) {
		while (Phone.number("menuIndex") != menuIndex) {
			Phone.press(Phone.DOWN);
		}
	}

	@Test
	public void theFiveEntriesWrapBothWaysWithArrowsAndDigits() {
		to(0);
		int[] keys = {Phone.UP, Phone.DOWN, 52, 54, 56, Phone.RIGHT, Phone.LEFT, 50};
		// Each value follows from the one before: 52, 50, LEFT and UP move up, 54, 56, RIGHT and
		// DOWN move down, so from 0 UP wraps to 4 and DOWN back to 0.
		int[] expected = {4, 0, 4, 0, 1, 2, 1, 0};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals("key " + keys[i], expected[i], Phone.number("menuIndex"));
		}
	}

	@Test
	public void soundTogglesOnAndOffAndMutingReleasesTheMenuMusic() {
		choose(1);
		// Mode 1 is the sound screen, where UP turns sound off and DOWN turns it on.
		assertEquals(1, Phone.number("menuCursorMode"));
		assertTrue(MidiPlayer.soundEnabled);
		Phone.press(Phone.UP);
		assertFalse(MidiPlayer.soundEnabled);
		// Muting releases the menu music player.
		assertNull(Phone.get("menuMusicPlayer"));
		Phone.press(Phone.DOWN);
		assertTrue(MidiPlayer.soundEnabled);
		// RIGHT_SOFT returns to the list and starts the menu music again.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.number("menuCursorMode"));
		assertNotNull(Phone.get("menuMusicPlayer"));
		// FIRE both opens the selected sound entry and leaves it, so two presses end in mode 0.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.number("menuCursorMode"));
	}

	@Test
	public void helpAndInfoOpenScrollNotPastTheTopAndClose() {
		choose(2);
		assertEquals(2, Phone.number("menuCursorMode"));
		// Opening help loads its text into storyLines.
		assertNotNull(Phone.get("storyLines"));
		Phone.press(Phone.UP);
		// UP at the top keeps scrollPos at 0 instead of going negative.
		assertEquals(0, Phone.number("scrollPos"));
		Phone.press(Phone.DOWN);
		// 56 scrolls like DOWN, so the two steps give scrollPos 2.
		Phone.press(56);
		assertEquals(2, Phone.number("scrollPos"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.number("menuCursorMode"));
		// Leaving resets scrollPos, so the next text starts at its top.
		assertEquals(0, Phone.number("scrollPos"));

		choose(3);
		assertEquals(3, Phone.number("menuCursorMode"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.number("scrollPos"));
		// FIRE also closes info, and the text is dropped from storyLines.
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.number("menuCursorMode"));
		assertNull(Phone.get("storyLines"));
	}
}
