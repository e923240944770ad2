/*
 * Checks KEY_5 with the hand over something: over the wires in room 0 it takes them into the first
 * slot and plays the get sound, and over the body in room 1 it only describes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TakeTest {
	@Test
	public void fiveOverAThingSaysWhatItIsAndOverAnItemTakesItWithTheGetSound() throws Exception {
		Phone.startRoom();
		// Over an item the hand shows frame 2.
		assertEquals(2, Phone.hand(28, 159).frameIndex);
		// No get sound player exists until something is taken.
		assertNull(Phone.get("getSoundPlayer"));
		Phone.press(Phone.KEY_5);
		assertEquals("Получены провода", Phone.get("dialogueText"));
		assertTrue(Phone.is("wiresTaken"));
		assertEquals(2, ((Sprite[]) Phone.get("inventory"))[0].itemCode);
		assertNotNull(Phone.get("getSoundPlayer"));

		// Enters room 1 to reach the body.
		Phone.hand(48, 119);
		Phone.press(Phone.KEY_5);
		Phone.hand(63, 144);
		Phone.press(Phone.KEY_5);
		assertTrue(((String) Phone.get("dialogueText")).startsWith("Труп еще теплый"));
		// The get sound player is null again by the time the body is described.
		assertNull(Phone.get("getSoundPlayer"));
	}
}
