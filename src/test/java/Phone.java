import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMIDlet in MicroEmulator without a window, with the descriptor's attributes, and hands
 * it keys through the emulator's display, as the phone does. The state the screen is drawn from
 * is read by reflection.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;

	static GameScreen screen;

	public static GameScreen start() throws Exception {
		// The system class loader lets the test and the MIDlet share classes and statics such as
		// TheMIDlet.instance.
		Headless.main(new String[] {"--usesystemclassloader", "TheMIDlet", "--propertiesjad", "src/main/jad/TheSeaSoul.jad"});
		// Poll until the MIDlet and its screen exist.
		while (TheMIDlet.instance == null || TheMIDlet.instance.gameScreen == null) {
			sleep(20);
		}
		screen = TheMIDlet.instance.gameScreen;
		// gameState 0 is the logo. waitFor returns after 60 seconds without failing, so a stall
		// shows up in later asserts.
		waitFor("gameState", new Byte((byte) 0));
		return screen;
	}

	/** Starts the game and goes from the logo through the menu's Старт and the story into room 0. */
	public static GameScreen startRoom() throws Exception {
		start();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		return screen;
	}

	/** Puts the hand at (x, y) and waits for the frames that show what it is over. */
	public static Sprite hand(int x, int y) {
		Sprite hand = (Sprite) get("player");
		hand.x = x;
		hand.y = y;
		// Three frames let the game thread work out what the hand is over.
		frames(3);
		return hand;
	}

	/** Opens the inventory, browses to the item with the given code and takes it into the hand. */
	public static void pick(int code) {
		press(KEY_1);
		Sprite[] inventory = (Sprite[]) get("inventory");
		// Rewind to index 0 first, since browsing does not wrap.
		while (number("selectedItemIndex") > 0) {
			press(LEFT);
		}
		// The code must be in the inventory, or RIGHT stops at the last item and this never ends.
		while (inventory[number("selectedItemIndex")].itemCode != code) {
			press(RIGHT);
		}
		press(KEY_5);
	}

	public static void assertRoom(int roomId, int roomSection) {
		Assert.assertEquals(roomId, number("roomId"));
		Assert.assertEquals(roomSection, number("roomSection"));
	}

	public static int number(String name) {
		return ((Integer) get(name)).intValue();
	}

	public static boolean is(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int key) {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		// Three frames give the game thread time to act on the key.
		frames(3);
	}

	/** Holds the key down for the given number of frames. */
	public static void hold(int key, int count) {
		display().keyPressed(key);
		frames(count);
		display().keyReleased(key);
		frames(3);
	}

	/** Waits until the game thread has drawn the given number of frames. */
	public static void frames(int count) {
		// frameCount is advanced by the game thread. After 10 seconds this returns without
		// failing.
		int end = number("frameCount") + count;
		long deadline = System.currentTimeMillis() + 10000;
		while (number("frameCount") < end && System.currentTimeMillis() < deadline) {
			sleep(10);
		}
	}

	public static void waitFor(String name, Object value) {
		long deadline = System.currentTimeMillis() + 60000;
		while (!value.equals(get(name)) && System.currentTimeMillis() < deadline) {
			sleep(20);
		}
	}

	public static Object get(String name) {
		try {
			return field(name).get(screen);
		} catch (Exception e) {
			// Wraps checked exceptions so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws Exception {
		// Only GameScreen's own declared fields are found, private ones included. Inherited fields
		// are not.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
