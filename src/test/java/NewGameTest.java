/*
 * Follows a new game from the logo through the menu's first entry to the story screen and on into
 * room 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void startShowsTheStoryAndFireEntersTheFirstRoom() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		// The first FIRE leaves the logo and the second chooses entry 0.
		Phone.press(Phone.FIRE);
		// State 2 covers both the story and the rooms, and introDone tells them apart.
		assertEquals(Byte.valueOf((byte) 2), Phone.get("gameState"));
		assertFalse(Phone.is("introDone"));
		assertNotNull(Phone.get("storyImage"));
		assertEquals("Какой то корабль...", ((String[]) Phone.get("storyLines"))[0]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.is("introDone"));
		assertEquals(0, Phone.number("roomId"));
		assertNotNull(Phone.get("backImage1"));
	}
}
