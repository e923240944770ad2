import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest {
	private static void in(int roomId, int roomSection) {
		assertEquals(roomId, ((Integer) Phone.get("roomId")).intValue());
		assertEquals(roomSection, ((Integer) Phone.get("roomSection")).intValue());
	}

	@Test
	public void fiveGoesThroughAnOpenDoorNotALockedOneAndZeroGoesBack() throws Exception {
		Phone.startRoom();
		Phone.hand(48, 119);
		Phone.press(Phone.KEY_5);
		in(1, 0);
		Phone.hand(58, 99);
		Phone.press(Phone.KEY_5);
		assertEquals("Дверь заперта!", Phone.get("dialogueText"));
		in(1, 0);
		Phone.hand(43, 114);
		Phone.press(Phone.KEY_5);
		in(2, 1);
		Phone.press(Phone.KEY_0);
		in(1, 0);
		Phone.press(Phone.KEY_0);
		in(0, 0);
	}
}
