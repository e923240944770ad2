/*
 * Drives the inventory strip: KEY_1 opens and closes it, 52 and 54 move the selection among the
 * items taken, and KEY_5 puts the selected item into the hand and closes the strip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {
	@Test
	public void oneOpensTheStripFourAndSixBrowseFivePicksOneCloses() throws Exception {
		Phone.startRoom();
		Phone.press(Phone.KEY_1);
		assertTrue(Phone.is("inventoryOpen"));
		// With nothing taken yet, no item is selected and the index is -1.
		assertEquals(-1, Phone.number("selectedItemIndex"));
		Phone.press(Phone.KEY_1);
		assertFalse(Phone.is("inventoryOpen"));

		// Takes the crowbar here and the wires below, so the strip holds two items.
		Phone.hand(148, 44);
		Phone.press(Phone.KEY_5);
		Phone.hand(28, 159);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_1);
		assertEquals(0, Phone.number("selectedItemIndex"));
		assertEquals("Лом", Phone.get("hintText"));
		Phone.press(54);
		assertEquals(1, Phone.number("selectedItemIndex"));
		assertEquals("Провода", Phone.get("hintText"));
		// At the last item 54 keeps the selection there instead of wrapping.
		Phone.press(54);
		assertEquals(1, Phone.number("selectedItemIndex"));
		Phone.press(52);
		assertEquals(0, Phone.number("selectedItemIndex"));
		Phone.press(Phone.KEY_5);
		assertFalse(Phone.is("inventoryOpen"));
		assertTrue(Phone.is("itemInHand"));
		// Holding an item switches the hand sprite to frame 1.
		assertEquals(1, ((Sprite) Phone.get("player")).frameIndex);
	}
}
