/*
 * Walks the hand onto door spots: KEY_5 over an open door enters it, over a locked one only shows
 * a message, and each KEY_0 steps back one level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest {
	@Test
	public void fiveGoesThroughAnOpenDoorNotALockedOneAndZeroGoesBack() throws Exception {
		Phone.startRoom();
		Phone.hand(48, 119);
		Phone.press(Phone.KEY_5);
		Phone.assertRoom(1, 0);
		// This door is locked, so the room stays at 1, section 0.
		Phone.hand(58, 99);
		Phone.press(Phone.KEY_5);
		assertEquals("Дверь заперта!", Phone.get("dialogueText"));
		Phone.assertRoom(1, 0);
		Phone.hand(43, 114);
		Phone.press(Phone.KEY_5);
		Phone.assertRoom(2, 1);
		// From room 2, section 1, one KEY_0 returns to room 1 and a second to room 0.
		Phone.press(Phone.KEY_0);
		Phone.assertRoom(1, 0);
		Phone.press(Phone.KEY_0);
		Phone.assertRoom(0, 0);
	}
}
