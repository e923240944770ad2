import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {
	private static int selected() {
		return ((Integer) Phone.get("selectedItemIndex")).intValue();
	}

	@Test
	public void oneOpensTheStripFourAndSixBrowseFivePicksOneCloses() throws Exception {
		Phone.startRoom();
		Phone.press(Phone.KEY_1);
		assertTrue(Phone.is("itemSelected"));
		assertEquals(-1, selected());
		Phone.press(Phone.KEY_1);
		assertFalse(Phone.is("itemSelected"));

		Phone.hand(148, 44);
		Phone.press(Phone.KEY_5);
		Phone.hand(28, 159);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_1);
		assertEquals(0, selected());
		assertEquals("Лом", Phone.get("hintText"));
		Phone.press(54);
		assertEquals(1, selected());
		assertEquals("Провода", Phone.get("hintText"));
		Phone.press(54);
		assertEquals(1, selected());
		Phone.press(52);
		assertEquals(0, selected());
		Phone.press(Phone.KEY_5);
		assertFalse(Phone.is("itemSelected"));
		assertTrue(Phone.is("hintActive"));
		assertEquals(1, ((Sprite) Phone.get("player")).frameIndex);
	}
}
