/*
 * Takes the crowbar and uses it in room 2, first at a spot where it does not fit, which refuses it
 * and keeps it in the inventory, then at its own spot, where it is used up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UseTest {
	@Test
	public void anItemWorksAtItsPlaceWithTheCorrectSoundAndNowhereElse() throws Exception {
		Phone.startRoom();
		// Takes the crowbar in room 0, then goes through room 1 into room 2, section 1.
		Phone.hand(148, 44);
		Phone.press(Phone.KEY_5);
		Phone.hand(48, 119);
		Phone.press(Phone.KEY_5);
		Phone.hand(43, 114);
		Phone.press(Phone.KEY_5);
		Phone.assertRoom(2, 1);

		// Code 1 is the crowbar, the only item taken.
		Phone.pick(1);
		assertEquals(1, Phone.hand(43, 119).frameIndex);
		Phone.press(Phone.KEY_5);
		assertEquals("Это сюда не подходит!", Phone.get("dialogueText"));
		// A wrong use empties the hand and plays the wrong sound, yet the item stays in slot 0.
		assertFalse(Phone.is("itemInHand"));
		assertNotNull(Phone.get("wrongSoundPlayer"));
		assertEquals(1, ((Sprite[]) Phone.get("inventory"))[0].itemCode);

		Phone.pick(1);
		Phone.hand(48, 174);
		Phone.press(Phone.KEY_5);
		assertEquals("Использован лом", Phone.get("dialogueText"));
		assertTrue(Phone.is("crowbarApplied"));
		// A correct use clears the item's slot and plays the correct sound.
		assertNull(((Sprite[]) Phone.get("inventory"))[0]);
		assertNotNull(Phone.get("correctSoundPlayer"));
	}
}
