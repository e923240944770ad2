/*
 * Checks that a held arrow or digit gives the hand a speed of 5 pixels per frame, that release
 * stops it, and that it stops after stepping past an edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
	@Test
	public void theHandMovesFivePixelsAFrameWhileHeldAndStopsOnReleaseAndAtTheEdges() throws Exception {
		Phone.startRoom();
		Sprite hand = (Sprite) Phone.get("player");
		assertEquals(83, hand.x);
		assertEquals(174, hand.y);

		Phone.display().keyPressed(Phone.RIGHT);
		Phone.frames(4);
		assertEquals(5, hand.dx);
		Phone.display().keyReleased(Phone.RIGHT);
		Phone.frames(3);
		int x = hand.x;
		// How many frames pass between press and release varies, so only a positive multiple of 5
		// is required.
		assertTrue(x > 83 && (x - 83) % 5 == 0);
		assertEquals(0, hand.dx);
		Phone.frames(3);
		assertEquals(x, hand.x);

		Phone.hand(158, 100);
		Phone.hold(Phone.RIGHT, 6);
		// From 158 two steps reach 168 and no further; likewise 13 stops at -2, y 9 at -1 and y
		// 194 at 209.
		assertEquals(168, hand.x);
		Phone.hand(13, 100);
		Phone.hold(52, 6);
		assertEquals(-2, hand.x);
		Phone.hand(80, 9);
		Phone.hold(50, 6);
		assertEquals(-1, hand.y);
		Phone.hand(80, 194);
		Phone.hold(56, 6);
		assertEquals(209, hand.y);
	}
}
