/*
 * Plays the whole game from room 0 to the ending by putting the hand at fixed spots and pressing
 * keys. After each take or use it checks the GameScreen flag that step sets. Items are gathered in
 * an order that has each one in the inventory before it is used, and KEY_0 steps back out of a
 * room section. The run ends once the ending text and the map music appear and the game returns to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WayThroughTest {
	/**
	 * Puts the hand at (x, y) and presses a key there.
	 */
	private static void at(int x, int y, int key) {
		Phone.hand(x, y);
		Phone.press(key);
	}

	/**
	 * Presses KEY_5 at a spot and fails, naming the flag, unless the flag is now set.
	 */
	private static void take(int x, int y, String taken) {
		at(x, y, Phone.KEY_5);
		assertTrue(taken, Phone.is(taken));
	}

	/**
	 * Takes the item with the given code into the hand, uses it with KEY_5 at the spot, and
	 * requires the flag.
	 */
	private static void use(int code, int x, int y, String done) {
		Phone.pick(code);
		at(x, y, Phone.KEY_5);
		assertTrue(done, Phone.is(done));
	}

	@Test
	public void theWayThroughStartsTheEngineShowsTheEndingAndReturnsToTheMainMenu() throws Exception {
		Phone.startRoom();
		take(148, 44, "crowbarTaken");
		take(28, 159, "wiresTaken");
		at(48, 119, Phone.KEY_5);
		Phone.assertRoom(1, 0);
		take(98, 139, "whiteKeyTaken");
		use(3, 133, 119, "doorOneUnlocked");
		// Once the door is unlocked, a second KEY_5 at the same spot goes through it.
		at(133, 119, Phone.KEY_5);
		Phone.assertRoom(2, 5);
		take(33, 149, "cardTaken");
		take(48, 94, "goldKeyTaken");
		Phone.press(Phone.KEY_0);

		at(43, 114, Phone.KEY_5);
		Phone.assertRoom(2, 1);
		take(108, 104, "spoonTaken");
		// The crowbar, code 1, opens the way into section 7.
		use(1, 48, 174, "crowbarApplied");
		at(48, 174, Phone.KEY_5);
		Phone.assertRoom(2, 7);
		take(68, 164, "blueKeyTaken");
		Phone.press(Phone.KEY_0);
		Phone.press(Phone.KEY_0);
		// Two KEY_0 presses are needed from section 7 to get back to room 1.
		Phone.assertRoom(1, 0);

		use(7, 153, 129, "doorTwoUnlocked");
		at(153, 129, Phone.KEY_5);
		Phone.assertRoom(2, 6);
		use(5, 158, 84, "safeUnlocked");
		// A second KEY_5 at the unlocked safe opens it.
		at(158, 84, Phone.KEY_5);
		assertTrue(Phone.is("safeOpen"));
		take(143, 79, "microchipTaken");
		take(13, 129, "buttonPressed");
		Phone.press(Phone.KEY_0);

		at(58, 99, Phone.KEY_5);
		Phone.assertRoom(2, 2);
		at(113, 74, Phone.KEY_5);
		take(108, 49, "fuelTaken");
		Phone.press(Phone.KEY_0);
		at(18, 139, Phone.KEY_5);
		Phone.assertRoom(2, 8);
		take(128, 34, "blackKeyTaken");
		Phone.press(Phone.KEY_0);

		// Three items used in turn at nearby spots open the cabinet, fix the contacts and unlock
		// the third door, which leads to room 3.
		use(6, 98, 84, "cabinetOpened");
		use(4, 98, 84, "contactsFixed");
		use(8, 83, 84, "doorThreeUnlocked");
		at(83, 84, Phone.KEY_5);
		Phone.assertRoom(3, 3);
		take(123, 109, "soundTaken");
		use(2, 123, 139, "wiresDone");
		use(12, 48, 104, "chipDone");
		Phone.press(Phone.KEY_0);

		at(118, 84, Phone.KEY_5);
		Phone.assertRoom(2, 4);
		take(48, 154, "redKeyTaken");
		take(148, 84, "pendulumTaken");
		Phone.press(Phone.KEY_0);
		at(43, 114, Phone.KEY_5);
		// The pendulum and red key are taken before this, so the clock can be opened here and the
		// oil inside taken.
		use(14, 58, 79, "clockOpen");
		take(58, 54, "oilTaken");
		Phone.press(Phone.KEY_0);

		at(83, 84, Phone.KEY_5);
		Phone.assertRoom(3, 3);
		use(9, 43, 144, "oilDone");
		use(10, 43, 144, "fuelDone");
		use(13, 63, 84, "keyDone");
		at(63, 84, Phone.KEY_5);
		// Extra frames give the ending time to start before its text and music are read.
		Phone.frames(3);
		assertNotNull(Phone.get("endingLines"));
		assertNotNull(Phone.get("mapMusicPlayer"));
		// The ending runs by itself, and waitFor allows it up to 60 seconds to return to the main
		// menu, state 1.
		Phone.waitFor("gameState", Byte.valueOf((byte) 1));
		assertEquals(Byte.valueOf((byte) 1), Phone.get("gameState"));
	}
}
