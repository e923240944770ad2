/*
 * Runs a small point-and-click adventure game on a fixed-size canvas. A background thread repaints
 * about every 100 ms. Each paint draws the current state into an off-screen buffer and then copies
 * that buffer to the screen. The byte gameState chooses between the splash, the logo, the main
 * menu and the in-game scene, and key presses are routed by the same value. In the game, a hand
 * cursor moves over room pictures, and pressing 5 at a spot can change room, open furniture, pick
 * an item into the inventory array, or apply the held item; puzzle progress lives in many boolean
 * fields. Sound players are created on demand and released when muted or after use, and the screen
 * size and soft keys come from per-device settings read during construction.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the same object serves as the body of the repaint thread started in
 * initSprites. KEYPRESSED and KEYRELEASED are public entry points for key events and are not
 * called from within this class. All rendering goes through the public graphics field of the back
 * buffer, never directly to the screen.
 */
public class GameScreen extends FullCn implements Runnable {

	/**
	 * Screen size used by every fill, every centring calculation and the back buffer. The
	 * constructor sets 176 by 204. applyDeviceSettings keeps the width at 176 but may change the
	 * height to 208 or 220, and init then rebuilds the buffer at that size.
	 */
	public static int DEFAULT_SCREEN_WIDTH;
	public static int DEFAULT_SCREEN_HEIGHT;
	/**
	 * Number of lines drawCredits shows at once; the constructor sets it to 8.
	 */
	private static int visibleLineCount;
	/**
	 * Key codes that every incoming code is compared with. The four directions and fire come from
	 * getKeyCode for the matching game action. Select and back are raw soft-key codes chosen per
	 * device. The handlers also accept the number keys 2, 4, 6 and 8 as directions.
	 */
	private static int DEFAULT_KEY_UP;
	private static int DEFAULT_KEY_DOWN;
	private static int DEFAULT_KEY_LEFT;
	private static int DEFAULT_KEY_RIGHT;
	private static int DEFAULT_KEY_FIRE;
	/**
	 * On one recognised device, select and back are both -6, so a single press passes both the
	 * select test and the back test in the handlers.
	 */
	private static int DEFAULT_KEY_SELECT;
	private static int DEFAULT_KEY_BACK;
	private static String selectKeyLabel;
	private static String backKeyLabel;
	/**
	 * Values of gameState that paint and KEYPRESSED dispatch on. STATE_INTRO (-1) is the starting
	 * value, and drawFlashIntro moves on by incrementing, so STATE_LOGO must stay exactly one
	 * above STATE_INTRO.
	 */
	private final static byte STATE_LOGO = 0;
	private final static byte STATE_MENU = 1;
	private final static byte STATE_GAME = 2;
	private final static byte STATE_3 = 3;
	private final static byte STATE_4 = 4;
	public final static int ACTION_ZERO = 0;
	public final static int ACTION_TWO = 2;
	public final static int ACTION_THREE = 3;
	public final static int ACTION_ONE = 1;
	/**
	 * Highlighted row of the in-game pause menu, kept in 0..3 by wrap-around: 0 resumes, 1 opens
	 * sound settings, 2 opens help, 3 returns to the main menu. It is reset to 0 in resetState.
	 */
	public static int pauseMenuIndex = 0;
	private final static byte STATE_5 = 1;
	private final static byte STATE_6 = 2;
	private final static byte STATE_7 = 3;
	private final static byte STATE_8 = 4;
	private final static byte STATE_9 = 5;
	private final static byte STATE_10 = 6;
	private final static byte STATE_11 = 7;
	private final static byte STATE_12 = 8;
	private final static byte STATE_13 = 9;
	private final static byte STATE_14 = 10;
	private final static byte STATE_15 = 11;
	private final static byte STATE_16 = 12;
	private final static byte STATE_17 = 13;
	private final static byte STATE_18 = 14;
	private final static byte STATE_19 = 15;
	private final static byte STATE_20 = 16;
	private final static byte STATE_21 = 17;
	private final static byte STATE_22 = 18;
	private final static byte STATE_23 = 19;
	private final static byte STATE_24 = 20;
	private final static byte STATE_25 = 21;
	private final static byte STATE_26 = 22;
	private final static byte STATE_27 = 23;
	private final static byte STATE_28 = 24;
	private final static byte STATE_29 = 25;
	private final static byte STATE_30 = 26;
	private final static byte STATE_31 = 27;
	private final static byte STATE_INTRO = -1;
	/**
	 * A single medium system font serves all text. fontHeight spaces the lines, and textMargin
	 * (the pixel width of "In") is the side padding that drawDialogue subtracts twice from the
	 * screen width.
	 */
	private final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int fontHeight = font.getHeight();
	private int textMargin = font.stringWidth("In");
	/**
	 * Main-menu entry under the cursor, kept in 0..4. Entry 0 starts the game, 1 opens the sound
	 * screen, 2 the help text, 3 the credits screen, and 4 quits.
	 */
	private int menuIndex = 0;
	private Image splashImage;
	private Image flashImage;
	private Image spareImage1;
	private Thread gameThread;
	private boolean paused;
	/**
	 * Wrapped lines of whichever scrolling text is showing. drawStory, drawHelpText and
	 * drawCredits each build it only while it is null, so it must be cleared whenever the screen
	 * changes; otherwise the previous screen's lines would be shown.
	 */
	private String[] storyLines;
	private String[] endingLines;
	private byte gameState;
	private int splashFrame;
	/**
	 * Sub-screen of the main menu: 0 browses entries, 1 is the sound screen, 2 the help text and 3
	 * the credits, as chosen in drawMenu.
	 */
	private int menuCursorMode;
	/**
	 * First visible line of the current scrolled text. The key handlers change it without limits,
	 * but the draw helpers clamp it and the result is stored back here, so an out-of-range value
	 * lasts at most one frame.
	 */
	private int scrollPos;
	private int endingStep;

	/**
	 * Becomes true after paint has drawn a frame, and is set false on every state switch. Key
	 * presses and releases are ignored while it is false, so a key that arrives just after a
	 * switch does nothing until the new screen has been drawn once.
	 */
	private boolean canDraw = false;
	/**
	 * True while the in-game pause menu is shown. It blocks cursor movement, cursor actions and
	 * opening the inventory, and it hides the caption bar.
	 */
	private boolean menuOpen = false;

	/**
	 * Off-screen image that all drawing targets through graphics. paint copies it to the screen in
	 * one step, so a half-drawn frame is never visible.
	 */
	private Image backBuffer;
	public Graphics graphics;
	/**
	 * Loop flag of run; the thread ends when this is false.
	 */
	public static boolean running = true;
	private String deviceName = "";

	private MidiPlayer menuMusicPlayer;
	private MidiPlayer mapMusicPlayer;
	private MidiPlayer getSoundPlayer;
	private MidiPlayer wrongSoundPlayer;
	private MidiPlayer correctSoundPlayer;
	private Sprite spareSprite1;
	/**
	 * Set to 1 by resetState. Room drawing and cursor actions run only while it equals 1.
	 */
	private byte sceneState;
	/**
	 * Hand cursor with three frames: 0 empty hand, 1 holding an item, 2 over an item that can be
	 * picked up. The frame is recomputed every game frame, so key handlers read the value from the
	 * last painted frame.
	 */
	private Sprite player;
	/**
	 * Sixteen game counters created in resetState. Slots 1 to 14 record a state for each item code
	 * in addItemSprite and useItem. Slot 15 equal to 10 marks that the game is complete, and slot
	 * 6 equal to 7 or more blocks the pause menu and the inventory.
	 */
	private int[] flags;
	/**
	 * Fourteen inventory slots, packed from index 0 with nulls after the last item. addItemSprite
	 * fills the first null, and useItem shifts later items left over the removed one.
	 */
	private Sprite[] inventory;
	/**
	 * Index of the highlighted inventory slot, or -1 for none.
	 */
	private int selectedItemIndex;
	private Sprite toolBackIcon;
	/**
	 * Caption text shown in the bottom bar. handleGameKey clears both captions at the start of
	 * each key press, so a message lasts only until the next key.
	 */
	private String dialogueText;
	/**
	 * Item name shown while the inventory is open; drawInventory sets it every frame from the
	 * selected item's code.
	 */
	private String hintText;
	private boolean inventoryOpen;
	private Image spareImage3;
	private Image spareImage4;
	/**
	 * While true, updatePlayer forces cursor frame 1 every frame, overriding the hotspot frame set
	 * by checkHotspots.
	 */
	public boolean itemInHand;
	public byte frameRate;
	private Image cachedImage1;
	private Image cachedImage2;
	private Image cachedImage3;
	/**
	 * False while the intro story plays; the in-game scene is drawn only after it becomes true.
	 */
	private boolean introDone;
	/**
	 * Index (0..3) of the caption drawStoryFlash shows during the flashing part of the intro; each
	 * key press advances it.
	 */
	private byte flashStep;
	/**
	 * Horizontal shift of the coloured stripe above the caption bar; it grows 3 px per frame while
	 * a caption is shown and wraps in drawScene.
	 */
	private int scrollOffset;
	/**
	 * Overlays opened from the pause menu. Select or fire in either overlay closes it and reopens
	 * the pause menu.
	 */
	private boolean settingsOpen;
	private boolean helpOpen;
	/**
	 * Count of repainted frames, used for blinking.
	 */
	private int frameCount;
	private Image logoImage;
	private Image logoImage1;
	private Image topBackImage;
	private int idleTimer;
	private boolean cursorIdle;
	private int textY;
	private boolean flashing;
	private Image storyImage;
	private int endingTimer;
	private Image spareImage2;
	private Image arrowImage;
	/**
	 * Eleven RGB rows for the stripe segments above the caption bar, one colour per segment,
	 * filled in resetState.
	 */
	private int[][] flashColors;
	/**
	 * Door and safe locks. doorOne opens with the white key, doorTwo with the blue key, doorThree
	 * with the black key (only after cabinetOpened and contactsFixed), and the safe with the gold
	 * key.
	 */
	private boolean doorOneUnlocked;
	private boolean doorTwoUnlocked;
	private boolean safeUnlocked;
	private boolean doorThreeUnlocked;
	private boolean lockReady;
	private boolean pendulumUsed;
	private boolean lockPried;
	private boolean cabinetOpened;
	private boolean holdMessageShown;
	/**
	 * The five installations in the final room. All five must be true before an empty-hand press
	 * there sets the completion flag and before drawEndingText shows anything.
	 */
	private boolean wiresDone;
	private boolean keyDone;
	private boolean chipDone;
	private boolean oilDone;
	private boolean fuelDone;
	private boolean contactsFixed;
	/**
	 * Sub-room shown when roomId is 2 (sections 1, 2, 4 to 8), or 3 for the final room. It is 0 in
	 * rooms 0 and 1, where drawRoomSprites draws nothing.
	 */
	private int roomSection;
	private Image whiteKeyImage;
	private Image goldKeyImage;
	private Image blueKeyImage;
	private Image soundItemImage;
	private Image redKeyImage;
	private Image wiresImage;
	private Image instrumentImage;
	private Image pipeImage;
	private Image keyPieceImage;
	private Image cabinetImage;
	private Image wiresItemImage;
	private Image decorImage;
	private Image crowbarImage;
	private Image shelfImage;
	private Image mirrorImage;
	private Image personImage;
	private Image windowImage2;
	private Image hookImage;
	private Image hangerImage;
	private Image wardrobeImage;
	private Image lampImage3;
	private Image windowImage;
	private Image cardImage;
	private Image flowerImage;
	private Image clockImage;
	private Image flowerImage2;
	private Image tableImage;
	private Image floorImage2;
	private Image floorImage;
	private Image spoonImage;
	private Image chairImage3;
	private Image chairImage4;
	private Image safeImage;
	private Image daguiImage;
	private Image buttonImage;
	private Image stoolImage;
	private Image cabinetImage2;
	private Image mirrorImage2;
	private Image matImage;
	private Image blackKeyImage;
	private Image tableImage2;
	private Image cabinetImage3;
	private Image posterImage;
	private Image bookImage;
	private Image lampImage2;
	private Image personImage3;
	private Image mishiImage;
	private Image personImage2;
	private Image microchipImage;
	private Image fuelImage;
	private Image pendulumImage;
	private Image clockWithPendulumImage;
	private Image oilImage;
	/**
	 * Current room: 0 is the start room, 1 the hub with the doors, 2 a sub-room chosen by
	 * roomSection, and 3 the final room.
	 */
	private int roomId;
	private Image backImage1;
	private Image backImage3;
	private Image backImage4;
	private Image backImage5;
	private Sprite spareSprite2;
	/**
	 * Visual state of furniture and pickups. A taken flag hides its item even after loadRoomImages
	 * reloads the image, which it does whenever the image field is null.
	 */
	private boolean cupboardOpen;
	private boolean safeOpen;
	private boolean spareFlag;
	private boolean microchipTaken;
	private boolean buttonPressed;
	private boolean cabinetDoorOpen;
	private boolean fuelTaken;
	private boolean blackKeyTaken;
	private boolean soundTaken;
	private boolean wiresTaken;
	private boolean crowbarTaken;
	private boolean whiteKeyTaken;
	private boolean cardTaken;
	private boolean goldKeyTaken;
	private boolean spoonTaken;
	private boolean blueKeyTaken;
	private boolean redKeyTaken;
	private boolean pendulumTaken;
	private boolean clockOpen;
	private boolean oilTaken;
	private boolean crowbarApplied;
	private boolean wiresUsed;
	private boolean instrumentPlaced;
	private boolean keyPlaced;
	private boolean microchipPlaced;
	/**
	 * When true, movement and the inventory are blocked; a back press clears it together with
	 * unlockTimer and flags 8 to 14.
	 */
	private boolean moveLocked;
	private Image panelImage;
	private Image spareImage5;
	private int panelState;
	private int spareInt1;
	private int unlockTimer;
	private boolean firstMessageShown;
	private boolean driedCorpseMessageShown;
	private boolean warmBodyMessageShown;
	private boolean tripSeen;
	private boolean capMessageShown;
	private Image endingImage;
	/**
	 * Frames spent in the ending. drawEndingText raises it, and drawGameFrame returns to the menu
	 * once it passes 255.
	 */
	private int endingCounter;
	private int spareInt2;
	private int usedItemCase;
	private int usedItemValue;
	private Image spareImage6;
	/**
	 * Chooses the slot highlighted when the inventory opens; resetGame sets it back to 0, which
	 * leaves the selection unchanged.
	 */
	private int stateCode;

	/**
	 * Builds the canvas in full-screen mode with default size and keys, loads the cursor, starts
	 * the repaint thread and creates a first back buffer. The two try blocks are separate, so a
	 * failure in the first still lets init apply the device settings.
	 */
	public GameScreen() {
		try {

			setFullScreenMode(true);
			DEFAULT_SCREEN_WIDTH = 176;
			DEFAULT_SCREEN_HEIGHT = 204;
			visibleLineCount = 8;
			DEFAULT_KEY_UP = getKeyCode(UP);
			DEFAULT_KEY_DOWN = getKeyCode(DOWN);
			DEFAULT_KEY_LEFT = getKeyCode(LEFT);
			DEFAULT_KEY_RIGHT = getKeyCode(RIGHT);
			DEFAULT_KEY_FIRE = getKeyCode(FIRE);
			// Default soft-key codes; applyDeviceSettings replaces them for each recognised
			// device.
			DEFAULT_KEY_SELECT = -21;
			DEFAULT_KEY_BACK = -22;
			// Starts the repaint thread as well, so frames may be requested while the rest of this
			// constructor is still running.
			initSprites();
			backBuffer = Image.createImage(DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
			graphics = backBuffer.getGraphics();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// init reads the device settings and recreates the back buffer at the final size,
		// replacing the buffer made just above.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the SettingName application property and, for four known identifiers, sets the screen
	 * height and soft-key codes; any other value keeps the defaults. If the property is missing,
	 * getAppProperty returns null and the equals call throws. That exception leaves init before
	 * the buffer is rebuilt, and the constructor's handler catches it, so the defaults and the
	 * first buffer stay in use.
	 */
	private void applyDeviceSettings() {
		deviceName = TheMIDlet.instance.getAppProperty("SettingName");
		if (deviceName.equals("MOTOV600")) {
			DEFAULT_SCREEN_WIDTH = 176;
			DEFAULT_SCREEN_HEIGHT = 208;
			DEFAULT_KEY_UP = getKeyCode(UP);
			DEFAULT_KEY_DOWN = getKeyCode(DOWN);
			DEFAULT_KEY_LEFT = getKeyCode(LEFT);
			DEFAULT_KEY_RIGHT = getKeyCode(RIGHT);
			DEFAULT_KEY_FIRE = getKeyCode(FIRE);
			DEFAULT_KEY_SELECT = 22;
			DEFAULT_KEY_BACK = 21;
		} else if (deviceName.equals("MOTOE398")) {
			DEFAULT_SCREEN_WIDTH = 176;
			DEFAULT_SCREEN_HEIGHT = 204;
			DEFAULT_KEY_UP = getKeyCode(UP);
			DEFAULT_KEY_DOWN = getKeyCode(DOWN);
			DEFAULT_KEY_LEFT = getKeyCode(LEFT);
			DEFAULT_KEY_RIGHT = getKeyCode(RIGHT);
			DEFAULT_KEY_FIRE = getKeyCode(FIRE);
			DEFAULT_KEY_SELECT = -22;
			DEFAULT_KEY_BACK = -21;
			selectKeyLabel = "\u041f\u0440\u0430\u0432.\u0441\u043e\u0444\u0442";
			backKeyLabel = "\u041b\u0435\u0432.\u0441\u043e\u0444\u0442";
		} else if (deviceName.equals("K700C")) {
			DEFAULT_SCREEN_WIDTH = 176;
			DEFAULT_SCREEN_HEIGHT = 220;
			DEFAULT_KEY_UP = getKeyCode(UP);
			DEFAULT_KEY_DOWN = getKeyCode(DOWN);
			DEFAULT_KEY_LEFT = getKeyCode(LEFT);
			DEFAULT_KEY_RIGHT = getKeyCode(RIGHT);
			DEFAULT_KEY_FIRE = getKeyCode(FIRE);
			DEFAULT_KEY_SELECT = -6;
			DEFAULT_KEY_BACK = -7;
		} else if (deviceName.equals("PanasonicX800")) {
			DEFAULT_SCREEN_WIDTH = 176;
			DEFAULT_SCREEN_HEIGHT = 208;
			DEFAULT_KEY_UP = getKeyCode(UP);
			DEFAULT_KEY_DOWN = getKeyCode(DOWN);
			DEFAULT_KEY_LEFT = getKeyCode(LEFT);
			DEFAULT_KEY_RIGHT = getKeyCode(RIGHT);
			// This device uses a fixed fire code of -5 instead of the one from getKeyCode, and the
			// same code for select and back.
			DEFAULT_KEY_FIRE = -5;
			DEFAULT_KEY_SELECT = -6;
			DEFAULT_KEY_BACK = -6;
			selectKeyLabel = "\u041b\u0435\u0432.\u0441\u043e\u0444\u0442";
			backKeyLabel = "\u041b\u0435\u0432.\u0441\u043e\u0444\u0442";
		}
	}

	/**
	 * Loads the hand image as a three-frame sprite, then sets each frame rectangle inside the
	 * strip. Each row is x, y, width, height: frame 0 is 9 by 16 at the left, frame 1 is 9 by 8 at
	 * (9,7), and frame 2 is 9 by 10 at (18,6). It then puts the game in the intro state and starts
	 * the thread.
	 */
	private void initSprites() {
		try {
			player = new Sprite(loadImage("hand"), 3);
			resetPlayerSprite();
			player.frameRects[0][0] = 0;
			player.frameRects[0][1] = 0;
			player.frameRects[0][2] = 9;
			player.frameRects[0][3] = 16;
			player.frameRects[1][0] = 9;
			player.frameRects[1][1] = 7;
			player.frameRects[1][2] = 9;
			player.frameRects[1][3] = 8;
			player.frameRects[2][0] = 18;
			player.frameRects[2][1] = 6;
			player.frameRects[2][2] = 9;
			player.frameRects[2][3] = 10;
			player.frameIndex = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The first paint after this therefore runs drawFlashIntro.
		gameState = STATE_INTRO;
		splashFrame = 0;
		menuCursorMode = 0;
		scrollPos = 0;
		endingStep = 0;
		running = true;
		paused = false;
		cursorIdle = true;
		idleTimer = 10;
		startThread();
	}

	/**
	 * Centres the cursor horizontally and places it 30 px above the bottom with no velocity. For a
	 * 9 px wide frame on a 176 px screen, x = (176 - 9) / 2 = 83; with a height of 204, y = 174.
	 */
	private void resetPlayerSprite() {
		player.x = (DEFAULT_SCREEN_WIDTH - player.frameRects[player.frameIndex][2]) / 2;
		player.y = DEFAULT_SCREEN_HEIGHT - 30;

		player.dx = 0;
		player.dy = 0;
		player.frameIndex = 0;
	}

	/**
	 * Called when Start is chosen in the main menu. It gives a new game fresh flags, an empty
	 * inventory, empty captions, the intro not yet done, and the stripe palette. The room and
	 * puzzle booleans are not reset here; resetGame clears them when leaving a game.
	 */
	private void resetState() {
		paused = false;
		splashFrame = 0;
		menuOpen = false;
		sceneState = 1;
		flags = new int[16];
		inventory = new Sprite[14];
		dialogueText = "";
		hintText = "";
		pauseMenuIndex = 0;
		inventoryOpen = false;
		introDone = false;
		flashStep = 0;
		itemInHand = false;
		frameRate = 60;
		// With the default height of 204 this is 194.
		textY = DEFAULT_SCREEN_HEIGHT - 10;
		flashing = false;
		// Eleven stripe segments, each a fifth of the screen width wide (35 px on 176). drawScene
		// starts them at (i - 5) * 35 + scrollOffset, so the band runs from 175 px left of the
		// offset to 210 px right of it and slides as the offset grows.
		flashColors = new int[11][3];
		flashColors[0][0] = 223;
		flashColors[0][1] = 220;
		flashColors[0][2] = 122;
		flashColors[1][0] = 213;
		flashColors[1][1] = 211;
		flashColors[1][2] = 162;
		flashColors[2][0] = 223;
		flashColors[2][1] = 220;
		flashColors[2][2] = 122;
		flashColors[3][0] = 234;
		flashColors[3][1] = 229;
		flashColors[3][2] = 81;
		flashColors[4][0] = 244;
		flashColors[4][1] = 237;
		flashColors[4][2] = 39;
		flashColors[5][0] = 213;
		flashColors[5][1] = 211;
		flashColors[5][2] = 162;
		flashColors[6][0] = 223;
		flashColors[6][1] = 220;
		flashColors[6][2] = 122;
		flashColors[7][0] = 234;
		flashColors[7][1] = 229;
		flashColors[7][2] = 81;
		flashColors[8][0] = 244;
		flashColors[8][1] = 237;
		flashColors[8][2] = 39;
		flashColors[9][0] = 213;
		flashColors[9][1] = 211;
		flashColors[9][2] = 162;
		flashColors[10][0] = 223;
		flashColors[10][1] = 220;
		flashColors[10][2] = 122;
	}

	/**
	 * Starts at most one repaint thread; later calls do nothing while gameThread is set.
	 */
	public void startThread() {
		if (null == gameThread) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Creates the player for a sound index only when it does not exist yet and sound is enabled.
	 * Index 0 is the menu music, 1 to 3 are the get, wrong and correct effects, and 4 is the map
	 * music, each named after its resource. Creation errors are printed, and the field stays null.
	 */
	private void loadSound(int idx) {
		try {
			if (MidiPlayer.soundEnabled) {
				switch (idx) {
					case 0:
						if (menuMusicPlayer == null) {
							menuMusicPlayer = new MidiPlayer("menu");
						}
						break;
					case 1:
						if (getSoundPlayer == null) {
							getSoundPlayer = new MidiPlayer("get");
						}
						break;
					case 2:
						if (wrongSoundPlayer == null) {
							wrongSoundPlayer = new MidiPlayer("wrong");
						}
						break;
					case 3:
						if (correctSoundPlayer == null) {
							correctSoundPlayer = new MidiPlayer("correct");
						}
						break;
					case 4:
						if (mapMusicPlayer == null) {
							mapMusicPlayer = new MidiPlayer("mapbg");
						}
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the player for the index if it exists and sound is enabled; a missing player is
	 * skipped quietly, so it is safe to call after a failed loadSound.
	 */
	private void playSound(int idx) {
		try {
			switch (idx) {
				case 0:
					if (menuMusicPlayer != null && MidiPlayer.soundEnabled) {
						menuMusicPlayer.play();
					}
					break;
				case 1:
					if (getSoundPlayer != null && MidiPlayer.soundEnabled) {
						getSoundPlayer.play();
					}
					break;
				case 2:
					if (wrongSoundPlayer != null && MidiPlayer.soundEnabled) {
						wrongSoundPlayer.play();
					}
					break;
				case 3:
					if (correctSoundPlayer != null && MidiPlayer.soundEnabled) {
						correctSoundPlayer.play();
					}
					break;
				case 4:
					if (mapMusicPlayer != null && MidiPlayer.soundEnabled) {
						mapMusicPlayer.play();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases and clears the player for the index only while sound is disabled. Callers run it
	 * right after play, so turning sound off frees the player on its next use.
	 */
	private void releaseMutedSound(int idx) {
		if (!MidiPlayer.soundEnabled) {
			switch (idx) {
				case 0:
					if (menuMusicPlayer != null) {
						menuMusicPlayer.release();
						menuMusicPlayer = null;
					}
					break;
				case 1:
					if (getSoundPlayer != null) {
						getSoundPlayer.release();
						getSoundPlayer = null;
					}
					break;
				case 2:
					if (wrongSoundPlayer != null) {
						wrongSoundPlayer.release();
						wrongSoundPlayer = null;
					}
					break;
				case 3:
					if (correctSoundPlayer != null) {
						correctSoundPlayer.release();
						correctSoundPlayer = null;
					}
					break;
				case 4:
					if (mapMusicPlayer != null) {
						mapMusicPlayer.release();
						mapMusicPlayer = null;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Releases and clears the player for the index whatever the sound setting is; an index without
	 * a player does nothing.
	 */
	private void releaseSound(int idx) {
		switch (idx) {
			case 0:
				if (menuMusicPlayer != null) {
					menuMusicPlayer.release();
					menuMusicPlayer = null;
				}
				break;
			case 1:
				if (getSoundPlayer != null) {
					getSoundPlayer.release();
					getSoundPlayer = null;
				}
				break;
			case 2:
				if (wrongSoundPlayer != null) {
					wrongSoundPlayer.release();
					wrongSoundPlayer = null;
				}
				break;
			case 3:
				if (correctSoundPlayer != null) {
					correctSoundPlayer.release();
					correctSoundPlayer = null;
				}
				break;
			case 4:
				if (mapMusicPlayer != null) {
					mapMusicPlayer.release();
					mapMusicPlayer = null;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears a finished or abandoned game before returning to the main menu: inventory, cached
	 * images, every room and puzzle flag, scrolled text and the ending timer. The cursor is made
	 * visible again, since the ending hides it. flags and inventory are created again by
	 * resetState when Start is chosen.
	 */
	public void resetGame() {

		inventory = null;
		toolBackIcon = null;
		cachedImage1 = null;
		cachedImage2 = null;
		backImage1 = null;
		resetAllFlags();
		player.visible = true;
		storyLines = null;

		endingLines = null;
		stateCode = 0;
		cursorIdle = true;
		idleTimer = 10;
		endingTimer = 0;
		System.gc();
	}

	/**
	 * Draws the current state into the back buffer, marks that a frame exists, and copies the
	 * buffer to the screen. States without a case draw nothing new, but the buffer is still
	 * copied. Exceptions from drawing are printed so the repaint thread keeps running, and garbage
	 * collection is requested after every frame.
	 */
	public void paint(Graphics g) {
		try {
			switch (gameState) {
				case STATE_INTRO:
					drawFlashIntro();
					break;
				case STATE_LOGO:
					drawLogo();
					break;
				case STATE_MENU:
					drawMenu();
					break;
				case STATE_GAME:
					drawScene();
					break;
				default:
					break;
			}
			canDraw = true;

			// Limits the screen copy to the logical screen size, because a device screen can be
			// larger than the buffer.
			g.setClip(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Sends the key to the handler for the current state, but only after a frame has been drawn
	 * since the last state switch. The intro state has no handler, so keys are ignored during the
	 * splash.
	 */
	public void KEYPRESSED(int keyCode) {
		try {
			if (canDraw) {
				switch (gameState) {
					case STATE_LOGO:
						leaveLogo(keyCode);
						break;
					case STATE_MENU:
						handleMenuKey(keyCode);
						break;
					case STATE_GAME:
						handleGameKey(keyCode);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Any key leaves the logo: the logo image is dropped and the main menu follows.
	 */
	private void leaveLogo(int keyCode) {
		logoImage = null;
		gameState = STATE_MENU;
	}

	/**
	 * Main-menu input. In browsing mode (0), up or left moves the entry back and down or right
	 * moves it forward, wrapping within 0..4; for example, down from 4 gives (4 + 1) % 5 = 0. On
	 * the sound screen, up and down toggle sound. On the help and credits screens, they change
	 * scrollPos.
	 */
	private void handleMenuKey(int keyCode) {
		if (keyCode == DEFAULT_KEY_UP || keyCode == KEY_NUM2) {
			if (menuCursorMode == 2 || menuCursorMode == 3) {
				--scrollPos;
			} else if (menuCursorMode == 1) {
				MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
			} else if (menuCursorMode == 0) {
				cursorIdle = false;
				idleTimer = 0;
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = 4;
				}
			}
		}
		if ((keyCode == DEFAULT_KEY_LEFT || keyCode == KEY_NUM4) && menuCursorMode == 0) {
			cursorIdle = false;
			idleTimer = 0;
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 4;
			}
		}
		if ((keyCode == DEFAULT_KEY_RIGHT || keyCode == KEY_NUM6) && menuCursorMode == 0) {
			cursorIdle = false;
			idleTimer = 0;
			menuIndex = (menuIndex + 1) % 5;
		}
		if (keyCode == DEFAULT_KEY_RIGHT || keyCode == KEY_NUM6) {
			if (menuCursorMode != 0) {
			}
		}
		if (keyCode == DEFAULT_KEY_DOWN || keyCode == KEY_NUM8) {
			if (menuCursorMode == 2 || menuCursorMode == 3) {
				++scrollPos;
			} else if (menuCursorMode == 1) {
				MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
			} else if (menuCursorMode == 0) {
				cursorIdle = false;
				idleTimer = 0;
				menuIndex = (menuIndex + 1) % 5;
			}
		}
		if (keyCode == DEFAULT_KEY_LEFT || keyCode == KEY_NUM4) {
			if (menuCursorMode != 0) {
			}
		}

		// Fire or select acts on the entry. Entries 1 to 3 switch to their sub-screen and return
		// at once. Without that return, the fire check below would see the new mode and switch
		// straight back in the same key press.
		if (keyCode == DEFAULT_KEY_FIRE || keyCode == DEFAULT_KEY_SELECT) {
			if (menuIndex == 0) {
				// Starting the game frees the menu images and music, blocks keys until the first
				// game frame is drawn, and sets up fresh game state.
				releaseMenuAssets();
				canDraw = false;
				gameState = STATE_GAME;

				resetState();
			} else if (menuIndex == 2) {
				if (menuCursorMode == 0) {
					menuCursorMode = 2;
					return;
				}
				if (menuCursorMode == 0) {
					storyLines = null;
					endingLines = null;
				}
			} else if (menuIndex == 1) {
				if (menuCursorMode == 0) {
					menuCursorMode = 1;
					return;
				}
			} else if (menuIndex == 3) {
				if (menuCursorMode == 0) {
					menuCursorMode = 3;
					return;
				}
				if (menuCursorMode == 0) {
					storyLines = null;
					endingLines = null;
				}
			} else if (menuIndex == 4) {
				TheMIDlet.quit();
			}
		}
		// Fire or back leaves a sub-screen. For help and credits it also drops the shared wrapped
		// lines and resets the scroll, so the next text screen wraps its own text and starts at
		// the top.
		if (keyCode == DEFAULT_KEY_FIRE || keyCode == DEFAULT_KEY_BACK) {
			if (menuIndex == 1 && menuCursorMode == 1) {
				menuCursorMode = 0;
			}
			if (menuIndex == 2 && menuCursorMode == 2) {
				menuCursorMode = 0;
				storyLines = null;
				endingLines = null;
				scrollPos = 0;
			}
			if (menuIndex == 3 && menuCursorMode == 3) {
				menuCursorMode = 0;
				storyLines = null;
				endingLines = null;
				scrollPos = 0;
			}
		}
	}

	/**
	 * In-game input, handled in stages: skipping or stepping the intro, returning to the menu
	 * after the ending, the pause menu and its overlays, then captions, inventory, cursor actions
	 * and movement, and finally the sound for the caption that results. Earlier stages return when
	 * they consume the key.
	 */
	private void handleGameKey(int keyCode) {
		// Before the flashing part of the intro begins, fire or select skips the intro story
		// entirely.
		if (!introDone && !flashing && (keyCode == DEFAULT_KEY_FIRE || keyCode == DEFAULT_KEY_SELECT)) {
			introDone = true;
			return;
		}

		// During the flashing captions, any key shows the next one; after the fourth caption the
		// intro ends and its images and text are dropped.
		if (!introDone && flashing) {
			flashStep++;

			if (flashStep == 4) {
				introDone = true;
				flashing = false;

				cachedImage1 = null;
				cachedImage2 = null;
				cachedImage3 = null;
				storyLines = null;

				flags[31] = 1;

				System.gc();
			}
			return;
		}

		// Once the completion flag is set, any key ends the game and returns to the main menu.
		if (flags[15] == 10) {
			resetGame();

			canDraw = false;
			gameState = STATE_MENU;
			menuCursorMode = 0;

			return;
		}

		// While no menu or overlay is open, fire is turned into 5, so it takes or uses things like
		// the 5 key. Because the code is replaced, the fire tests below do not open the pause menu
		// during play; only back does.
		if (keyCode == DEFAULT_KEY_FIRE && !menuOpen && !helpOpen && !settingsOpen) {
			keyCode = KEY_NUM5;
		}

		// Select or fire inside the settings or help overlay goes back to the pause menu instead
		// of to the game.
		if (keyCode == DEFAULT_KEY_SELECT || keyCode == DEFAULT_KEY_FIRE) {
			if (helpOpen || settingsOpen) {

				menuOpen = true;
				helpOpen = false;
				settingsOpen = false;
				return;
			}
		}

		// Back while movement is locked clears the lock, its timer and flags 8 to 14. It then goes
		// on to the check below, which can open the pause menu in the same press.
		if (keyCode == DEFAULT_KEY_BACK && moveLocked) {
			moveLocked = false;
			unlockTimer = 0;
			flags[8] = 0;
			flags[9] = 0;
			flags[10] = 0;
			flags[11] = 0;
			flags[12] = 0;
			flags[13] = 0;
			flags[14] = 0;
		}

		// Back opens the pause menu when nothing is open and flags[6] is not 7. It returns so the
		// same key is not also treated as a menu choice.
		if (keyCode == DEFAULT_KEY_BACK || keyCode == DEFAULT_KEY_FIRE) {
			if (flags[6] != 7) {

				if (!helpOpen && !settingsOpen && !menuOpen) {
					menuOpen = true;
					helpOpen = false;
					settingsOpen = false;
					return;
				}
			}
		}

		// With the pause menu open, select or fire carries out the highlighted row, and up and
		// down move the highlight with wrap-around between 0 and 3.
		if (menuOpen) {
			if (keyCode == DEFAULT_KEY_SELECT || keyCode == DEFAULT_KEY_FIRE) {
				if (pauseMenuIndex == 0) {
					menuOpen = false;
					return;
				} else if (pauseMenuIndex == 1) {

					settingsOpen = true;
					menuOpen = false;
					return;
				} else if (pauseMenuIndex == 2) {

					helpOpen = true;
					menuOpen = false;
					return;
				} else if (pauseMenuIndex == 3) {

					// Quitting to the main menu clears the game and blocks keys until the menu has
					// been drawn.
					resetGame();

					canDraw = false;
					gameState = STATE_MENU;
					menuCursorMode = 0;

					return;
				}
			}

			if (keyCode == DEFAULT_KEY_UP || keyCode == KEY_NUM2) {

				pauseMenuIndex--;
				if (pauseMenuIndex < 0) {
					pauseMenuIndex = 3;
				}
			}

			if (keyCode == DEFAULT_KEY_DOWN || keyCode == KEY_NUM8) {

				pauseMenuIndex++;
				if (pauseMenuIndex > 3) {
					pauseMenuIndex = 0;
				}
			}
		}

		// In the settings overlay, up and down both toggle sound, because there are only two
		// choices.
		if (settingsOpen) {

			if (keyCode == DEFAULT_KEY_UP || keyCode == KEY_NUM2) {
				MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
			}
			if (keyCode == DEFAULT_KEY_DOWN || keyCode == KEY_NUM8) {
				MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
			}
		}

		// The fallback message is the one set just below when 5 is pressed with an item in hand.
		// If it is still showing from the previous key, the held item is dropped, so a failed use
		// costs the selection and the wrong-sound player is freed.
		if (dialogueText.equals("\u042d\u0442\u043e \u0441\u044e\u0434\u0430 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442!")) {
			itemInHand = false;
			player.frameIndex = 0;
			releaseSound(2);
		}
		// Captions last one key press, and the pickup and use sound players are freed before any
		// new sound is chosen.
		dialogueText = "";
		hintText = "";
		releaseSound(1);
		releaseSound(3);

		// The open inventory takes every key that is not meant for the menu or an overlay, so the
		// cursor neither moves nor acts while browsing items.
		if (inventoryOpen && !menuOpen && !helpOpen && !settingsOpen) {
			handleInventoryNav(keyCode);
		} else {
			// The fallback message is set first. handleCursorAction runs afterwards and replaces
			// it when a pickup or a use applies, so it remains only when nothing at the cursor
			// accepted the press.
			if (player.frameIndex == 1 && keyCode == KEY_NUM5) {
				dialogueText = "\u042d\u0442\u043e \u0441\u044e\u0434\u0430 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442!";
			} else {
				dialogueText = "";
			}

			// Key 1 opens the inventory when no menu or overlay is open, flags[6] is below 7 and
			// movement is not locked. stateCode picks the first highlighted slot: 1 gives 0, 2 or
			// 3 gives 1, 4 gives 2, and 5 to 11 give 3; any other value keeps the current index.
			if (keyCode == KEY_NUM1 && !menuOpen && !helpOpen && !settingsOpen && flags[6] < 7 && !moveLocked) {
				inventoryOpen = true;
				switch (stateCode) {
					case 1:
						selectedItemIndex = 0;
						break;
					case 2:
					case 3:
						selectedItemIndex = 1;
						break;
					case 4:
						selectedItemIndex = 2;
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						selectedItemIndex = 3;
						break;
					default:
						break;
				}
			}

			if (keyCode == DEFAULT_KEY_FIRE) {
			}

			// handleCursorAction reads the position before this key moves anything. handleMoveKey
			// only sets a velocity, which updatePlayer applies during the next paint.
			if (!menuOpen && !helpOpen && !settingsOpen) {
				if (sceneState == 1) {
					handleCursorAction(keyCode);
				}

				handleMoveKey(keyCode);
			}

			// Sound feedback follows the final caption. The fallback message drops the held item
			// and plays the wrong sound. A caption starting with the prefix shared by all pickup
			// messages plays the get sound, and one starting with the prefix shared by all use
			// messages plays the correct sound. Each sound is loaded, played and then freed if
			// muted.
			if (dialogueText.equals("\u042d\u0442\u043e \u0441\u044e\u0434\u0430 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442!")) {
				itemInHand = false;
				player.frameIndex = 0;
				loadSound(2);
				playSound(2);
				releaseMutedSound(2);
			} else if (!inventoryOpen && dialogueText.startsWith("\u041f\u043e\u043b\u0443\u0447")) {
				loadSound(1);
				playSound(1);
				releaseMutedSound(1);
			} else if (!inventoryOpen && dialogueText.startsWith("\u0418\u0441\u043f\u043e\u043b\u044c\u0437")) {
				loadSound(3);
				playSound(3);
				releaseMutedSound(3);
			}
		}
	}

	/**
	 * Draws the in-game sound overlay. The arrow and the brighter colour mark the current setting.
	 * Both option strings use the x position of the first option, so they line up on the left, and
	 * the arrow sits 12 px to the left of them.
	 */
	private void drawSettings() {
		if (settingsOpen) {
			graphics.setColor(1, 1, 1);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);

			if (arrowImage == null) {
				arrowImage = loadImage("arrow");
			}

			graphics.setFont(font);

			graphics.setColor(100, 100, 255);
			graphics.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430") / 2, 8, Graphics.TOP | Graphics.LEFT);

			graphics.drawString("________________", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("________________") / 2, 16, Graphics.TOP | Graphics.LEFT);

			if (MidiPlayer.soundEnabled) {
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 - 18, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowImage, (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2 - 12, DEFAULT_SCREEN_HEIGHT / 2 - 14, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(200, 200, 200);
				graphics.drawString("\u041e\u0442\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(200, 200, 200);
				graphics.drawString("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 - 18, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u041e\u0442\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowImage, (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2 - 12, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);

			}

		}
	}

	/**
	 * Draws the in-game controls overlay. Rows start at 15 + fontHeight and each later row adds
	 * one font height plus 2 px, so the lines are spaced a little more than the font.
	 */
	private void drawHelp() {
		if (helpOpen) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
			graphics.setFont(font);
			graphics.setColor(100, 100, 255);
			graphics.drawString("\u0418\u0433\u0440\u043e\u0432\u0430\u044f \u043f\u043e\u043c\u043e\u0449\u044c", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0418\u0433\u0440\u043e\u0432\u0430\u044f \u043f\u043e\u043c\u043e\u0449\u044c")) / 2, 5, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435:", 3, 15 + fontHeight, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("1: \u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f", 3, 20 + (2 * fontHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawString("2/4/6/8: \u041f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435", 3, 22 + (3 * fontHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawString("5: \u0412\u0437\u044f\u0442\u044c/\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c", 3, 24 + (4 * fontHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawString("0: \u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u043e\u043c\u0435\u0449\u0435\u043d\u0438\u044f", 3, 26 + (5 * fontHeight), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The cursor is moved and drawn only while the inventory and pause menu are closed, so it
	 * disappears behind them and keeps its position.
	 */
	private void drawGameScene() {
		if (!inventoryOpen && !menuOpen) {
			updatePlayer();
		}
	}

	/**
	 * Sets a velocity of 5 px per frame along one axis for a direction key; only the first
	 * matching direction in the if-chain applies. The velocity stays until KEYRELEASED clears it,
	 * which gives about 50 px per second at the 100 ms frame period. Nothing changes while
	 * movement is locked.
	 */
	private void handleMoveKey(int keyCode) {
		if (player == null) {
			return;
		}
		if (!moveLocked) {
			if (keyCode == DEFAULT_KEY_UP || keyCode == KEY_NUM2) {
				player.dy = -5;
			} else if (keyCode == DEFAULT_KEY_LEFT || keyCode == KEY_NUM4) {
				player.dx = -5;
			} else if (keyCode == DEFAULT_KEY_DOWN || keyCode == KEY_NUM8) {
				player.dy = 5;
			} else if (keyCode == DEFAULT_KEY_RIGHT || keyCode == KEY_NUM6) {
				player.dx = 5;
			}
		}
	}

	/**
	 * Stops the cursor on any key release in the game state; other states ignore releases, and so
	 * does the game before its first frame.
	 */
	public void KEYRELEASED(int keyCode) {
		if (!canDraw) {
			return;
		}
		if (player == null) {
			return;
		}
		switch (gameState) {
			case STATE_GAME:
				player.dx = 0;
				player.dy = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Repaint loop with a fixed 100 ms period: it sleeps for 100 ms minus the time the frame took,
	 * and never less than zero. For example, a 30 ms frame sleeps 70 ms, and a 120 ms frame sleeps
	 * 0. serviceRepaints waits for paint to finish, so frames do not pile up. frameCount advances
	 * only while not paused.
	 */
	public void run() {
		long startTime = 0;
		long endTime = 0;
		while (running) {
			startTime = System.currentTimeMillis();
			if (!paused) {
				frameCount++;
				repaint();
				serviceRepaints();
			}

			endTime = System.currentTimeMillis();
			try {
				Thread.sleep(100 - (endTime - startTime) > 0 ? 100 - (endTime - startTime) : 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads /name.png from the application's resources and returns null on any failure instead of
	 * throwing. Callers that draw without a null check depend on the resource being present.
	 */
	private Image loadImage(String name) {
		try {
			return Image.createImage(String.valueOf(new StringBuffer("/").append(name).append(".png")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splash sequence driven by frame counts. Frames 1 to 9 show the flash image centred on white,
	 * frames 10 to 15 show the splash image, and the 16th frame frees both images and moves to the
	 * next state. At 100 ms per frame this is about 1.5 seconds.
	 */
	private void drawFlashIntro() {
		if (null == splashImage) {
			splashImage = loadImage("sp");
		}
		if (null == flashImage) {
			flashImage = loadImage("flash");
		}
		splashFrame++;
		if (splashFrame < 10) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
			graphics.drawImage(flashImage, (DEFAULT_SCREEN_WIDTH - flashImage.getWidth()) / 2, (DEFAULT_SCREEN_HEIGHT - flashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else if (splashFrame < 16) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
			graphics.drawImage(splashImage, (DEFAULT_SCREEN_WIDTH - splashImage.getWidth()) / 2, (DEFAULT_SCREEN_HEIGHT - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			splashFrame = 0;
			splashImage = null;
			flashImage = null;
			gameState++;
		}
	}

	/**
	 * Logo screen. It draws the centred logo and a top overlay, starts the menu music and blinks a
	 * prompt. Map music from a finished game is released first, so only the menu music plays here.
	 */
	private void drawLogo() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
		if (logoImage1 == null) {
			logoImage1 = loadImage("LOGO1");
		}
		if (logoImage == null) {
			logoImage = loadImage("LOGO");
		}
		graphics.drawImage(logoImage, (DEFAULT_SCREEN_WIDTH - logoImage.getWidth()) / 2, (DEFAULT_SCREEN_HEIGHT - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(logoImage1, 0, 0, Graphics.TOP | Graphics.LEFT);

		releaseSound(4);
		loadSound(0);
		playSound(0);

		graphics.setColor(255, 255, 255);
		graphics.setFont(font);
		// blink the prompt every few frames
		if ((frameCount / 4) % 2 == 0) {
			graphics.drawString("\u041d\u0430\u0436\u043c\u0438 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u041d\u0430\u0436\u043c\u0438 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f")) / 2, DEFAULT_SCREEN_HEIGHT - (fontHeight + 5), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the main menu, or the sub-screen chosen by menuCursorMode. In browsing mode only the
	 * name of the current entry is drawn, at a fixed position over the background and panel.
	 */
	private void drawMenu() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
		if (menuCursorMode == 0) {
			if (topBackImage == null) {
				topBackImage = loadImage("menuback");
			}
			endingImage = null;

			// The ending narrows the buffer's clip and leaves it that way, so the clip is widened
			// again here to 176 by 220, the tallest supported screen.
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(topBackImage, (DEFAULT_SCREEN_WIDTH - topBackImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
			panelState = 0;
			drawPanel();
			releaseSound(4);
			loadSound(0);
			playSound(0);
			graphics.setFont(font);
			switch (menuIndex) {
				case 0:
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u0421\u0442\u0430\u0440\u0442", 72, 160, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u0417\u0432\u0443\u043a", 72, 160, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u041f\u043e\u043c\u043e\u0449\u044c", 72, 160, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u0418\u043d\u0444\u0430", 72, 160, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u0412\u044b\u0445\u043e\u0434", 72, 160, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
			}
		} else if (menuCursorMode == 1) {
			drawSoundScreen();
		} else if (menuCursorMode == 2) {
			drawHelpText();
		} else if (menuCursorMode == 3) {
			drawCredits();
		}
	}

	/**
	 * Intro renderer. Which branch runs depends on how textY compares with points 7 and 19 font
	 * heights above the bottom. The last branch frees the intro picture, enters the flashing phase
	 * and shows the caption for flashStep 0 to 3.
	 */
	private void drawStoryFlash() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
		if (textY > DEFAULT_SCREEN_HEIGHT - 6 * fontHeight - fontHeight) {
			if (cachedImage1 == null) {
			}
		} else if (textY <= DEFAULT_SCREEN_HEIGHT - 6 * fontHeight - fontHeight && textY > DEFAULT_SCREEN_HEIGHT - 18 * fontHeight - fontHeight) {
			cachedImage1 = null;
			System.gc();
			if (cachedImage2 == null) {
			}
		} else {
			storyImage = null;
			flashing = true;
			cachedImage2 = null;
			if (cachedImage3 == null) {
			}
			switch (flashStep) {
				case 0:
					drawDialogue("\u042d\u043c\u043c\u0430 \u043f\u043e\u044f\u0432\u0438\u043b\u0430\u0441\u044c \u043d\u0430 \u0441\u043a\u0430\u043b\u0435, \u0447\u0443\u0442\u044c \u0432\u044b\u0448\u0435 \u0442\u0440\u0435\u0449\u0438\u043d\u044b,");
					break;
				case 1:
					drawDialogue("\u0414\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e, \u0447\u0442\u043e\u0431\u044b \u043c\u0435\u0447 \u0432\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0432 \u0442\u0440\u0435\u0449\u0438\u043d\u0443, \u043d\u043e \u043a\u0430\u043a? \u0422\u0440\u0443\u0434\u043d\u043e");
					break;
				case 2:
					drawDialogue("\u0413\u043e\u0432\u043e\u0440\u044f \u0447\u0442\u043e \u044d\u0442\u043e \u0435\u0435 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0441 \u044d\u0442\u043e\u0439 \u0441\u043a\u0430\u043b\u043e\u0439, \u042d\u043c\u043c\u0430 \u043d\u0430\u0446\u0435\u043b\u0438\u0432\u0430\u0435\u0442 \u043c\u0435\u0447");
					break;
				case 3:
					drawDialogue("\u0427\u0435\u0440\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u0440\u0435\u043c\u044f, \u0434\u0432\u0435\u0440\u044c \u0434\u0432\u043e\u0440\u0446\u0430 \u0441 \u0442\u0440\u0435\u0441\u043a\u043e\u043c \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c...");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Intro story page. It loads the picture and wraps the text to the screen width minus 16, once
	 * each. Then it shows up to 9 lines starting 65 px above the bottom, and only while
	 * endingTimer is below the height minus 30. Wrapping errors are printed and the page is still
	 * drawn.
	 */
	private void drawStory() {
		try {
			if (storyImage == null) {
				storyImage = loadImage("kaishi");
			}
			if (storyLines == null) {
				storyLines = wrapText("\u041a\u0430\u043a\u043e\u0439 \u0442\u043e \u043a\u043e\u0440\u0430\u0431\u043b\u044c...\n\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u044f \u0441\u043c\u043e\u0433\u0443 \u043d\u0430 \u043d\u0435\u043c\n\u0441\u043f\u0430\u0441\u0442\u0438\u0441\u044c \u0438\u0437 \u044d\u0442\u043e\u0433\u043e \u0430\u0434\u0430.", DEFAULT_SCREEN_WIDTH - 16, font);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
		graphics.setColor(0, 128, 255);
		if (endingTimer < DEFAULT_SCREEN_HEIGHT - 30) {
			graphics.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 255, 255);
			scrollPos = drawLines(storyLines, 10, DEFAULT_SCREEN_HEIGHT - 65, scrollPos, 9, font);
		}
	}

	/**
	 * Draws up to count lines, 1 px apart, colouring each by its y position so that text moving
	 * upward fades. Lines above 124 minus the font height are black on the black background. Lines
	 * in the next bands brighten through greys to near white in the middle, then dim again in 2 px
	 * steps near the bottom. For example, with a 16 px font, a line at y 100 is black and one at y
	 * 110 is grey. The start line is clamped to 0..length-1 and returned.
	 */
	private int drawShadedLines(String[] lines, int x, int y, int startLine, int count, Font textFont) {
		int scrollLine = startLine;
		int spacing = 1;
		graphics.setFont(textFont);
		if (scrollLine <= 0) {
			scrollLine = 0;
		}
		if (scrollLine >= lines.length - 1) {
			scrollLine = lines.length - 1;
		}

		// lines fade in near the top and fade out near the bottom
		for (int i = 0; i < count && i + scrollLine < lines.length; i++) {
			if (y + ((i) * (font.getHeight() + spacing)) < 124 - fontHeight) {
				graphics.setColor(0, 0, 0);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 125 - fontHeight) {
				graphics.setColor(67, 67, 66);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 127 - fontHeight) {
				graphics.setColor(131, 131, 129);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 129 - fontHeight) {
				graphics.setColor(148, 147, 146);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 131 - fontHeight) {
				graphics.setColor(163, 162, 160);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 133 - fontHeight) {
				graphics.setColor(179, 179, 177);
			} else if (y + ((i) * (font.getHeight() + spacing)) < 135 - fontHeight) {
				graphics.setColor(197, 196, 192);

			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 - 9 - fontHeight) {
				graphics.setColor(246, 245, 242);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 - 7 - fontHeight) {
				graphics.setColor(183, 183, 179);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 - 5 - fontHeight) {
				graphics.setColor(152, 152, 150);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 - 3 - fontHeight) {
				graphics.setColor(152, 152, 150);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 - 1 - fontHeight) {
				graphics.setColor(130, 130, 127);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 1 - fontHeight) {
				graphics.setColor(130, 130, 127);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 3 - fontHeight) {
				graphics.setColor(90, 90, 89);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 5 - fontHeight) {
				graphics.setColor(80, 80, 78);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 7 - fontHeight) {
				graphics.setColor(80, 80, 78);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 9 - fontHeight) {
				graphics.setColor(66, 66, 65);
			} else if (y + ((i) * (font.getHeight() + spacing)) < DEFAULT_SCREEN_HEIGHT - 12 + 11 - fontHeight) {
				graphics.setColor(66, 66, 65);
			}
			graphics.drawString(lines[i + scrollLine], x, y + ((i) * (font.getHeight() + spacing)), Graphics.TOP | Graphics.LEFT);
		}
		return scrollLine;
	}

	/**
	 * Help screen for the main menu. The first time, it builds one text from the story paragraph
	 * and the control list and wraps it to the screen width minus 15. Then it draws the title with
	 * an underline and 7 scrolling lines from y 40, storing the clamped scroll back into
	 * scrollPos.
	 */
	private void drawHelpText() {
		try {
			if (storyLines == null) {

				String storyText = "\u041a\u0430\u0436\u0434\u044b\u0439 \u043a\u0430\u043c\u0435\u043d\u044c\n\u0431\u0435\u0437\u0443\u0441\u043b\u043e\u0432\u043d\u043e \u0437\u0430\u0433\u0430\u0434\u043e\u0447\u0435\u043d,\n\u043e\u043d\u0438 \u043f\u0440\u043e\u0448\u043b\u0438 \u0432\u0441\u0435\n\u043f\u0440\u0435\u0432\u0440\u0430\u0442\u043d\u043e\u0441\u0442\u0438, \u0442\u0432\u0435\u0440\u0434\u044b\u0435\n\u0447\u0430\u0441\u043e\u0432\u044b\u0435 \u043d\u0430 \u0434\u0440\u0435\u0432\u043d\u0435\u043c\n\u0443\u0433\u043b\u0443 \u043a\u0430\u0436\u0434\u043e\u0439 \u043f\u043b\u0430\u043d\u0435\u0442\u044b...\n\n\u0415\u043b\u0435\u043d\u0430 \u0440\u0430\u0431\u043e\u0442\u0430\u043b\u0430 \u0432\n\u043c\u043e\u0440\u0441\u043a\u043e\u0439 \u043f\u043e\u043b\u0438\u0446\u0438\u0438.\n\u041a\u043e\u0433\u0434\u0430 \u043a\u043e\u0440\u0430\u0431\u043b\u044c\n\"Ellen - Austin\"\n\u043f\u0440\u043e\u0445\u043e\u0434\u0438\u043b \u0443\u0447\u0435\u043d\u0438\u044f \u0440\u044f\u0434\u043e\u043c\n\u0441 \u0411\u0435\u0440\u043c\u0443\u0434\u0430\u043c\u0438, \u0432\u043d\u0435\u0437\u0430\u043f\u043d\u043e\n\u043d\u0430\u043b\u0435\u0442\u0435\u0432\u0448\u0438\u0439 \u043c\u043e\u0440\u0441\u043a\u043e\u0439\n\u0432\u0435\u0442\u0435\u0440 \u043f\u043e\u0434\u043d\u044f\u043b \u043e\u0433\u0440\u043e\u043c\u043d\u044b\u0435\n\u0432\u043e\u043b\u043d\u044b, \u0441\u0440\u0435\u0434\u0438 \u043a\u043e\u0442\u043e\u0440\u044b\u0445\n\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u043a\u043e\u0440\u0430\u0431\u043b\u044c\n\u0431\u044b\u043b \u043f\u043e\u0447\u0442\u0438 \u043d\u0435\u0432\u0438\u0434\u0438\u043c,\n\u0432\u0441\u0435 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u043e\u0435\n\u043e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435 \u043d\u0430 \u0431\u043e\u0440\u0442\u0443\n\u043e\u0442\u043a\u0430\u0437\u0430\u043b\u043e, \u0438 \u043c\u043e\u0440\u044f\u043a\u0438 \u0437\u0430\n\u0448\u0442\u0443\u0440\u0432\u0430\u043b\u043e\u043c \u043d\u0435 \u0438\u043c\u0435\u043b\u0438\n\u043d\u0438\u043a\u0430\u043a\u043e\u0433\u043e \u043f\u0443\u0442\u0438\n\u0434\u043b\u044f \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f.\n\u0415\u043b\u0435\u043d\u0430 \u0442\u0430\u043a\u0436\u0435 \u0431\u044b\u043b\u0430\n\u043d\u0430 \"Ellen - Austin\",\n\u0438 \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043d\u0430 \u0432\u044b\u0448\u043b\u0430\n\u043d\u0430 \u043f\u0430\u043b\u0443\u0431\u0443, \u0447\u0442\u043e\u0431\u044b\n\u043f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0447\u0442\u043e\n\u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u043e, \u043a\u0430\u043a\n\u043e\u0433\u0440\u043e\u043c\u043d\u0430\u044f \u043c\u043e\u0440\u0441\u043a\u0430\u044f\n\u0432\u043e\u043b\u043d\u0430 \u043d\u0430\u043a\u0440\u044b\u043b\u0430 \u0441\u0443\u0434\u043d\u043e...\n\u0415\u043b\u0435\u043d\u0430 \u043f\u043e\u0433\u0438\u0431\u043b\u0430?...";
				storyText = new StringBuffer().append(storyText).append("\n\n"
						+ "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435\n\n")
						.append("0: \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u043e\u043c\u0435\u0449\u0435\u043d\u0438\u044f\n")
						.append("1: \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432\n\u0432 \u0438\u043d\u0441\u0442\u0440\u0443\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438\n")
						.append("2: \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u0432\u0435\u0440\u0445\n")
						.append("8: \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u043d\u0438\u0437\n")
						.append("4: \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u043b\u0435\u0432\u043e\n")
						.append("6: \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u043f\u0440\u0430\u0432\u043e\n").toString();
				storyLines = wrapText(new StringBuffer().append(storyText).append("5: \u0432\u0437\u044f\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0438\u043b\u0438\n\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c\n").toString(), DEFAULT_SCREEN_WIDTH - 15, font);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.setFont(font);
		graphics.setColor(100, 100, 255);
		graphics.drawString("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043f\u043e \u0438\u0433\u0440\u0435", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043f\u043e \u0438\u0433\u0440\u0435") / 2, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("________________", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("________________") / 2, 16, Graphics.TOP | Graphics.LEFT);

		scrollPos = drawScrollLines(storyLines, 5, 40, scrollPos, 7, font);
	}

	/**
	 * Main-menu sound screen, laid out like drawSettings. While sound is off, it also frees the
	 * menu music player.
	 */
	private void drawSoundScreen() {
		graphics.setColor(1, 1, 1);
		graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);

		if (arrowImage == null) {
			arrowImage = loadImage("arrow");
		}

		graphics.setFont(font);

		graphics.setColor(100, 100, 255);
		graphics.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430") / 2, 8, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("________________", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("________________") / 2, 16, Graphics.TOP | Graphics.LEFT);

		if (MidiPlayer.soundEnabled) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 - 18, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(arrowImage, (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2 - 12, DEFAULT_SCREEN_HEIGHT / 2 - 14, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(200, 200, 200);
			graphics.drawString("\u041e\u0442\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(200, 200, 200);
			graphics.drawString("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 - 18, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u041e\u0442\u043a\u043b. \u0437\u0432\u0443\u043a", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(arrowImage, (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u043a\u043b. \u0437\u0432\u0443\u043a")) / 2 - 12, DEFAULT_SCREEN_HEIGHT / 2 + 8, Graphics.TOP | Graphics.LEFT);
			releaseMutedSound(0);
		}
	}

	/**
	 * Credits screen. It wraps the text to the screen width minus 25 once, then shows
	 * visibleLineCount lines from y 40 with the clamped scroll stored back.
	 */
	private void drawCredits() {
		try {
			if (storyLines == null) {
				String storyText = "The Sea Soul\n\n"
						+ "\u041f\u0435\u0440\u0435\u0432\u043e\u0434:\n"
						+ "Example Translator (c) 2008\n\n"
						+ "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e:\n"
						+ "Example Studio\n"
						+ "Mobile\n"
						+ "Games\n"
						+ "\u0421\u043b\u0443\u0436\u0431\u0430 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438:\n"
						+ "\u0442\u0435\u043b. 555-0100\n"
						+ "\u0438 " + "555-0199\n";
				storyLines = wrapText(new StringBuffer().append(storyText).append("e-mail:\nsupport@studio.example\n").toString(), DEFAULT_SCREEN_WIDTH - 25, font);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.setFont(font);
		graphics.setColor(100, 100, 255);
		graphics.drawString("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f") / 2, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("________________", DEFAULT_SCREEN_WIDTH / 2 - font.stringWidth("________________") / 2, 16, Graphics.TOP | Graphics.LEFT);
		scrollPos = drawScrollLines(storyLines, 5, 40, scrollPos, visibleLineCount, font);
	}

	private int drawScrollLines(String[] lines, int x, int y, int startLine, int count, Font textFont) {
		int scrollLine = startLine;
		int spacing = 2;
		graphics.setFont(textFont);
		if (scrollLine <= 0) {
			scrollLine = 0;
		}
		if (scrollLine >= lines.length - 1 - 2) {
			scrollLine = lines.length - 1 - 2;
		}
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < count && i + scrollLine < lines.length; i++) {
			graphics.drawString(lines[i + scrollLine], x, y + ((i) * (font.getHeight() + spacing)), Graphics.TOP | Graphics.LEFT);
		}
		return scrollLine;
	}

	/**
	 * Like drawScrollLines, but the start may go as far as the last line, so scrolling can leave a
	 * single line on screen.
	 */
	private int drawLines(String[] lines, int x, int y, int startLine, int count, Font textFont) {
		int scrollLine = startLine;
		int spacing = 2;
		graphics.setFont(textFont);
		if (scrollLine <= 0) {
			scrollLine = 0;
		}
		if (scrollLine >= lines.length - 1) {
			scrollLine = lines.length - 1;
		}
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < count && i + scrollLine < lines.length; i++) {
			graphics.drawString(lines[i + scrollLine], x, y + ((i) * (font.getHeight() + spacing)), Graphics.TOP | Graphics.LEFT);
		}
		return scrollLine;
	}

	/**
	 * Frees the menu text, images and music before a game starts, to save memory.
	 */
	public void releaseMenuAssets() {
		storyLines = null;
		logoImage = null;
		logoImage1 = null;
		topBackImage = null;
		panelImage = null;
		releaseSound(0);
		System.gc();
	}

	/**
	 * Applies the cursor velocity with edge stops, then draws the cursor. The right, bottom and
	 * top tests look at the current position, so the cursor may pass the limit by one step before
	 * stopping: with a 9 px frame on 176, x = 165 is allowed to move to 170, and the next frame
	 * stops it. The left test uses the next position and stops at -3. A held item forces frame 1
	 * after the move.
	 */
	private void updatePlayer() {
		if (player.dx > 0) {
			if (player.x > DEFAULT_SCREEN_WIDTH - player.frameRects[player.frameIndex][2]) {
				player.dx = 0;
			}
		}
		if (player.dx < 0) {
			if (player.x + player.dx <= -3) {
				player.dx = 0;
				if (roomId < 0) {
				}
			}
		}
		if (player.dy > 0) {
			if (player.y > DEFAULT_SCREEN_HEIGHT - player.frameRects[player.frameIndex][3]) {
				player.dy = 0;
			}
		}
		if (player.dy < 0) {
			if (player.y < 0) {
				player.dy = 0;
			}
		}

		player.move();
		if (itemInHand) {
			player.frameIndex = 1;
		}

		player.draw(graphics);
	}

	/**
	 * In-game pause menu: a black band with four rows, one font height apart. All rows start at
	 * the x of the first row's text, and the arrow sits 24 px to its left. The arrow's y is moved
	 * by pauseMenuIndex times the font height.
	 */
	private void drawResumeMenu() {
		if (arrowImage == null) {
			arrowImage = loadImage("arrow");
		}

		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 - fontHeight - 2, DEFAULT_SCREEN_WIDTH, fontHeight * 5 - 5 + 3);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443")) / 2, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 - fontHeight + 6, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443")) / 2, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 + 6, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("\u041f\u043e\u043c\u043e\u0449\u044c \u043f\u043e \u0438\u0433\u0440\u0435", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443")) / 2, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 + fontHeight + 6, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("\u0412\u044b\u0439\u0442\u0438 \u0432 \u043c\u0435\u043d\u044e", (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443")) / 2, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 + (2 * fontHeight) + 6, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(arrowImage, (DEFAULT_SCREEN_WIDTH - font.stringWidth("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443")) / 2 - 24, (DEFAULT_SCREEN_HEIGHT - fontHeight) / 2 + 6 - fontHeight + pauseMenuIndex * fontHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Game-state frame. While the intro runs, it draws the story. Afterwards it draws, in this
	 * order: the room, the cursor, the inventory and the pause menu. Captions come next with their
	 * moving stripe, and the overlays are drawn last so they cover everything else.
	 */
	private void drawScene() {
		if (!introDone) {
			releaseSound(0);
			drawStoryFlash();
			if (!flashing) {
				drawStory();
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);

			if (sceneState == 1) {
				drawGameFrame();
			}

			drawGameScene();
			if (inventoryOpen) {
				drawInventory();
			}
			if (menuOpen) {
				drawResumeMenu();
			}
		}
		if (dialogueText.length() > 0 && !menuOpen) {
			// The stripe moves 3 px per frame and wraps once the offset passes 35 * 3 + 30 = 135
			// on a 176 px screen, about every 46 frames. If a dialogue and a hint are both shown,
			// the offset gains 6 per frame.
			scrollOffset += 3;
			for (int i = 0; i < flashColors.length; i++) {
				graphics.setColor(flashColors[i][0], flashColors[i][1], flashColors[i][2]);
				graphics.fillRect((i - 5) * DEFAULT_SCREEN_WIDTH / 5 + scrollOffset, DEFAULT_SCREEN_HEIGHT - 60 + 10, DEFAULT_SCREEN_WIDTH / 5, 4);
			}
			if (scrollOffset > DEFAULT_SCREEN_WIDTH / 5 * 3 + 30) {
				scrollOffset = 0;
			}
			graphics.setColor(0, 0, 0);
			// The caption box is 46 px high, starting 46 px above the bottom; the stripe sits 4 px
			// above it.
			graphics.fillRect(0, DEFAULT_SCREEN_HEIGHT - 56 + 10, DEFAULT_SCREEN_WIDTH, 46);
			drawDialogue(dialogueText);
		}
		if (hintText.length() > 0 && !menuOpen) {
			scrollOffset += 3;
			for (int i = 0; i < flashColors.length; i++) {
				graphics.setColor(flashColors[i][0], flashColors[i][1], flashColors[i][2]);
				graphics.fillRect((i - 5) * DEFAULT_SCREEN_WIDTH / 5 + scrollOffset, DEFAULT_SCREEN_HEIGHT - 60 + 10, DEFAULT_SCREEN_WIDTH / 5, 4);
			}
			if (scrollOffset > DEFAULT_SCREEN_WIDTH / 5 * 3 + 30) {
				scrollOffset = 0;
			}
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, DEFAULT_SCREEN_HEIGHT - 56 + 10, DEFAULT_SCREEN_WIDTH, 46);
			drawSubtitle(hintText);
		}
		if (settingsOpen) {
			drawSettings();
		}
		if (helpOpen) {
			drawHelp();
		}
	}

	/**
	 * Drops the background images of rooms other than the current one, so only one large
	 * background stays in memory. For rooms 0 and 1 this happens only when the section is 0, and
	 * for room 3 only in section 3.
	 */
	private void releaseRoomImages() {
		if (roomId == 0 && roomSection == 0) {
			backImage3 = null;
			backImage5 = null;
			backImage4 = null;
		}
		if (roomId == 1 && roomSection == 0) {
			backImage1 = null;
			backImage5 = null;
			backImage4 = null;
		}
		if (roomId == 2) {
			backImage1 = null;
			backImage5 = null;
			backImage3 = null;
		}
		if (roomId == 3 && roomSection == 3) {
			backImage1 = null;
			backImage4 = null;
			backImage3 = null;
		}
	}

	/**
	 * Draws the current room's background, loading it if needed. Room 0 is drawn at y 40 and the
	 * others at y 0. It also drops the intro picture, which is no longer needed once a room is
	 * shown.
	 */
	private void drawRoomBackground() {
		storyImage = null;
		if (roomId == 0) {
			if (backImage1 == null) {
				backImage1 = loadImage("back1");
			}
			if (backImage1 != null) {
				graphics.drawImage(backImage1, 0, 40, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (roomId == 1) {
			if (backImage3 == null) {
				backImage3 = loadImage("back3");
			}
			if (backImage3 != null) {
				graphics.drawImage(backImage3, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (roomId == 2) {
			if (backImage4 == null) {
				backImage4 = loadImage("back4");
			}
			if (backImage4 != null) {
				graphics.drawImage(backImage4, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (roomId == 3) {
			if (backImage5 == null) {
				backImage5 = loadImage("back5");
			}
			if (backImage5 != null) {
				graphics.drawImage(backImage5, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the start room's fixed pieces and its two pickups. The crowbar and wires are skipped
	 * once taken. Their positions must match checkHotspots and the pickup tests in
	 * handleCursorAction.
	 */
	private void drawRoomStatic() {
		if (roomId == 0) {
			if (cabinetImage == null) {
				cabinetImage = loadImage("weigan");
			}
			if (decorImage == null) {
				decorImage = loadImage("zhuangshi1");
			}
			if (crowbarImage == null) {
				crowbarImage = loadImage("gouzi1");
			}
			if (wiresItemImage == null) {
				wiresItemImage = loadImage("dianxian");
			}
			if (shelfImage == null) {
				shelfImage = loadImage("shen1");
			}
			if (mirrorImage == null) {
				mirrorImage = loadImage("jingzi1");
			}
			if (mirrorImage != null) {
				graphics.drawImage(mirrorImage, 78, 60, Graphics.TOP | Graphics.LEFT);
			}
			if (cabinetImage != null) {
				graphics.drawImage(cabinetImage, 153, 39, Graphics.TOP | Graphics.LEFT);
			}
			if (decorImage != null) {
				graphics.drawImage(decorImage, 152, 42, Graphics.TOP | Graphics.LEFT);
			}
			if (crowbarImage != null && !crowbarTaken) {
				graphics.drawImage(crowbarImage, 150, 45, Graphics.TOP | Graphics.LEFT);
			}
			if (shelfImage != null) {
				graphics.drawImage(shelfImage, 115, 98, Graphics.TOP | Graphics.LEFT);
			}
			if (wiresItemImage != null && !wiresTaken) {
				graphics.drawImage(wiresItemImage, 30, 162, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Switches the cursor to frame 2 when it overlaps an item that can be picked up in the current
	 * room or section, testing the same coordinates the item is drawn at. Items that depend on
	 * furniture (the oil, the microchip and the fuel) count only once the clock, safe or cabinet
	 * is open.
	 */
	private void checkHotspots() {
		if (roomId == 0) {
			if (wiresItemImage != null && !wiresTaken && player.collidesWith(wiresItemImage, 30, 162)) {
				player.frameIndex = 2;
			}
			if (crowbarImage != null && !crowbarTaken && player.collidesWith(crowbarImage, 150, 45)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 1) {
			if (whiteKeyImage != null && !whiteKeyTaken && player.collidesWith(whiteKeyImage, 100, 140)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 1) {
			if (spoonImage != null && !spoonTaken && player.collidesWith(spoonImage, 110, 105)) {
				player.frameIndex = 2;
			}
			if (oilImage != null && !oilTaken && clockOpen && player.collidesWith(oilImage, 58, 57)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 5) {
			if (cardImage != null && !cardTaken && player.collidesWith(cardImage, 36, 150)) {
				player.frameIndex = 2;
			}
			if (goldKeyImage != null && !goldKeyTaken && player.collidesWith(goldKeyImage, 51, 95)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 7) {
			if (blueKeyImage != null && !blueKeyTaken && player.collidesWith(blueKeyImage, 72, 165)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 6) {
			if (microchipImage != null && !microchipTaken && safeOpen && player.collidesWith(microchipImage, 142, 80)) {
				player.frameIndex = 2;
			}
			if (buttonImage != null && !buttonPressed && player.collidesWith(buttonImage, 15, 130)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 2) {
			if (fuelImage != null && !fuelTaken && cabinetDoorOpen && player.collidesWith(fuelImage, 110, 50)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 8) {
			if (blackKeyImage != null && !blackKeyTaken && player.collidesWith(blackKeyImage, 130, 35)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 2 && roomSection == 4) {
			if (redKeyImage != null && !redKeyTaken && player.collidesWith(redKeyImage, 52, 155)) {
				player.frameIndex = 2;
			}
			if (pendulumImage != null && !pendulumTaken && player.collidesWith(pendulumImage, 152, 86)) {
				player.frameIndex = 2;
			}
		}
		if (roomId == 3 && roomSection == 3) {
			if (soundItemImage != null && !soundTaken && player.collidesWith(soundItemImage, 125, 110)) {
				player.frameIndex = 2;
			}
		}
	}

	/**
	 * Draws the hub's body and, until taken, the white key at the spot where checkHotspots and the
	 * pickup test look for it.
	 */
	private void drawRoomObjects() {
		if (roomId == 1) {
			if (personImage == null) {
				personImage = loadImage("ren1");
			}
			if (whiteKeyImage == null) {
				whiteKeyImage = loadImage("yaoshi4");
			}
			if (personImage != null) {
				graphics.drawImage(personImage, 53, 138, Graphics.TOP | Graphics.LEFT);
			}
			if (whiteKeyImage != null && !whiteKeyTaken) {
				graphics.drawImage(whiteKeyImage, 100, 140, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Loads the images for the current section, if not already loaded, before drawRoomSprites
	 * draws them. It runs every frame, so an image field set to null after a pickup is loaded
	 * again; the taken flags keep such items hidden. Images loaded in room 1 section 0 are reused
	 * by several other sections and stay cached until resetAllFlags.
	 */
	private void loadRoomImages() {
		if (roomId == 2 && roomSection == 1) {
			if (flowerImage == null) {
				flowerImage = loadImage("hua2");
			}
			if (clockImage == null) {
				clockImage = loadImage("zhong1");
			}
			if (clockWithPendulumImage == null) {
				clockWithPendulumImage = loadImage("zhong2");
			}
			if (oilImage == null) {
				oilImage = loadImage("you2");
			}
			if (flowerImage2 == null) {
				flowerImage2 = loadImage("hua3");
			}
			if (chairImage3 == null) {
				chairImage3 = loadImage("yizi1");
			}
			if (tableImage == null) {
				tableImage = loadImage("zhuozi");
			}
			if (chairImage4 == null) {
				chairImage4 = loadImage("yizi11");
			}
			if (floorImage == null) {
				floorImage = loadImage("dixia11");
			}
			if (floorImage2 == null) {
				floorImage2 = loadImage("dixia");
			}
			if (spoonImage == null) {
				spoonImage = loadImage("shaozi");
			}

		}
		if (roomId == 2 && roomSection == 2) {
			if (fuelImage == null) {
				fuelImage = loadImage("you");
			}
			if (cabinetImage2 == null) {
				cabinetImage2 = loadImage("cgui");
			}
			if (stoolImage == null) {
				stoolImage = loadImage("fuzi");
			}
		}
		if (roomId == 2 && roomSection == 4) {
			if (pendulumImage == null) {
				pendulumImage = loadImage("zhongb");
			}
			if (tableImage2 == null) {
				tableImage2 = loadImage("zhuozi1");
			}
			if (posterImage == null) {
				posterImage = loadImage("feibiao");
			}
			if (bookImage == null) {
				bookImage = loadImage("book");
			}
			if (lampImage2 == null) {
				lampImage2 = loadImage("dengzi");
			}
			if (personImage3 == null) {
				personImage3 = loadImage("ren2");
			}
			if (redKeyImage == null) {
				redKeyImage = loadImage("yaoshi1");
			}
		}
		if (roomId == 2 && roomSection == 5) {
			if (windowImage2 == null) {
				windowImage2 = loadImage("chuang2");
			}
			if (cardImage == null) {
				cardImage = loadImage("ka");
			}
			if (goldKeyImage == null) {
				goldKeyImage = loadImage("yaoshi5");
			}
			if (lampImage3 == null) {
				lampImage3 = loadImage("taideng");
			}
		}
		if (roomId == 2 && roomSection == 6) {
			if (safeImage == null) {
				safeImage = loadImage("baoxian");
			}
			if (microchipImage == null) {
				microchipImage = loadImage("sj");
			}
			if (buttonImage == null) {
				buttonImage = loadImage("anniu");
			}
		}
		if (roomId == 2 && roomSection == 7) {
			if (personImage2 == null) {
				personImage2 = loadImage("ren3");
			}
			if (blueKeyImage == null) {
				blueKeyImage = loadImage("yaoshi3");
			}
			if (mishiImage == null) {
				mishiImage = loadImage("mishi");
			}
		}
		if (roomId == 2 && roomSection == 8) {
			if (mirrorImage2 == null) {
				mirrorImage2 = loadImage("jingzi");
			}
			if (matImage == null) {
				matImage = loadImage("mat");
			}
			if (blackKeyImage == null) {
				blackKeyImage = loadImage("guashi");
			}
		}
		if (roomId == 3 && roomSection == 3) {
			if (soundItemImage == null) {
				soundItemImage = loadImage("yaoshi6");
			}
			if (wiresImage == null) {
				wiresImage = loadImage("lianxian");
			}
			if (instrumentImage == null) {
				instrumentImage = loadImage("yiqi");
			}
			if (pipeImage == null) {
				pipeImage = loadImage("sanjiguan");
			}
			if (keyPieceImage == null) {
				keyPieceImage = loadImage("yaoshi");
			}
		}
		if (roomId == 1 && roomSection == 0) {
			if (wardrobeImage == null) {
				wardrobeImage = loadImage("guizi");
			}
			if (windowImage == null) {
				windowImage = loadImage("chuang1");
			}
			if (hangerImage == null) {
				hangerImage = loadImage("yijia");
			}
			if (hookImage == null) {
				hookImage = loadImage("tougui");
			}
			if (daguiImage == null) {
				daguiImage = loadImage("dagui");
			}

		}
	}

	/**
	 * Draws the furniture and items of the current section. Sprite-sheet regions show open or
	 * closed states: the cupboard sheet is 48 px closed from x 0 and 66 px open from x 48, and the
	 * safe has two 34 px halves. An item inside a container is drawn only while that container is
	 * open and the item has not been taken.
	 */
	private void drawRoomSprites() {
		switch (roomSection) {
			case 1:
				graphics.drawImage(flowerImage, 100, 30, Graphics.TOP | Graphics.LEFT);
				if (!clockOpen) {
					graphics.drawImage(clockImage, 48, 40, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(clockWithPendulumImage, 48, 40, Graphics.TOP | Graphics.LEFT);
					if (!oilTaken && clockOpen) {
						graphics.drawImage(oilImage, 58, 57, Graphics.TOP | Graphics.LEFT);
					}
				}
				graphics.drawImage(flowerImage2, 10, 30, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(chairImage3, 120, 87, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(chairImage3, 150, 87, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(tableImage, 97, 100, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(chairImage4, 117, 117, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(chairImage4, 147, 117, Graphics.TOP | Graphics.LEFT);
				if (!crowbarApplied) {
					graphics.drawImage(floorImage, 27, 160, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(floorImage2, 27, 160, Graphics.TOP | Graphics.LEFT);
				}
				if (!spoonTaken) {
					graphics.drawImage(spoonImage, 110, 105, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 2:
				graphics.drawImage(wardrobeImage, 52, 33, Graphics.TOP | Graphics.LEFT);
				if (!cabinetDoorOpen) {
					graphics.drawRegion(daguiImage, 0, 0, 48, 86, 0, 95, 33, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(daguiImage, 48, 0, 66, 86, 0, 85, 33, Graphics.TOP | Graphics.LEFT);
					if (!fuelTaken && cabinetDoorOpen) {
						graphics.drawImage(fuelImage, 110, 50, Graphics.TOP | Graphics.LEFT);
					}
				}
				graphics.drawImage(cabinetImage2, 20, 45, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(stoolImage, 5, 115, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				if (!soundTaken) {
					graphics.drawImage(soundItemImage, 125, 110, Graphics.TOP | Graphics.LEFT);
				}
				if (wiresUsed) {
					graphics.drawImage(wiresImage, 118, 138, Graphics.TOP | Graphics.LEFT);
				}
				if (instrumentPlaced) {
					graphics.drawImage(instrumentImage, 77, 80, Graphics.TOP | Graphics.LEFT);
				}
				if (microchipPlaced) {
					graphics.drawImage(pipeImage, 48, 100, Graphics.TOP | Graphics.LEFT);
				}
				if (keyPlaced) {
					graphics.drawImage(keyPieceImage, 63, 85, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 4:
				graphics.drawImage(clockImage, 140, 43, Graphics.TOP | Graphics.LEFT);
				if (!pendulumTaken) {
					graphics.drawImage(pendulumImage, 152, 86, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawImage(windowImage, 14, 143, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(tableImage2, 38, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(posterImage, 100, 20, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(bookImage, 47, 61, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(lampImage2, 80, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(personImage3, 32, 150, Graphics.TOP | Graphics.LEFT);
				if (!redKeyTaken) {
					graphics.drawImage(redKeyImage, 52, 155, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 5:
				graphics.drawImage(windowImage2, 38, 95, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(hookImage, 30, 110, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(windowImage, 15, 135, Graphics.TOP | Graphics.LEFT);
				if (!cardTaken) {
					graphics.drawImage(cardImage, 36, 150, Graphics.TOP | Graphics.LEFT);
				}
				if (!goldKeyTaken) {
					graphics.drawImage(goldKeyImage, 51, 95, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawImage(hangerImage, 9, 110, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(wardrobeImage, 126, 40, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(lampImage3, 35, 96, Graphics.TOP | Graphics.LEFT);
				break;
			case 6:
				graphics.drawImage(windowImage, 14, 143, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(hangerImage, 50, 25, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(hookImage, 30, 100, Graphics.TOP | Graphics.LEFT);
				if (!safeOpen) {
					graphics.drawRegion(safeImage, 0, 0, 34, 51, 0, 140, 60, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(safeImage, 34, 0, 34, 51, 0, 139, 60, Graphics.TOP | Graphics.LEFT);
					if (!microchipTaken && safeOpen) {
						graphics.drawImage(microchipImage, 145, 80, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (!cupboardOpen) {
					graphics.drawRegion(daguiImage, 0, 0, 48, 86, 0, 80, 28, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(daguiImage, 48, 0, 66, 86, 0, 70, 28, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawImage(buttonImage, 15, 130, Graphics.TOP | Graphics.LEFT);
				break;
			case 7:
				graphics.drawImage(personImage2, 42, 160, Graphics.TOP | Graphics.LEFT);
				if (!blueKeyTaken) {
					graphics.drawImage(blueKeyImage, 72, 165, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawImage(mishiImage, 13, 20, Graphics.TOP | Graphics.LEFT);
				break;
			case 8:
				graphics.drawImage(mirrorImage2, 10, 30, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(matImage, 60, 30, Graphics.TOP | Graphics.LEFT);
				if (!blackKeyTaken) {
					graphics.drawImage(blackKeyImage, 130, 35, Graphics.TOP | Graphics.LEFT);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the menu panel at (30,30), loading it once; it is shown only while panelState is 0.
	 */
	private void drawPanel() {
		if (panelImage == null) {
			panelImage = loadImage("pan1");
		}
		if (panelState == 0) {
			graphics.drawImage(panelImage, 30, 30, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Builds one room frame in a fixed order. The cursor frame is reset to 0, other rooms'
	 * backgrounds are freed, then the background, fixed pieces, objects and section sprites are
	 * drawn, and last checkHotspots may set frame 2. After completion it runs the ending and
	 * returns to the menu once the counter passes 255.
	 */
	private void drawGameFrame() {
		player.frameIndex = 0;
		releaseRoomImages();
		drawRoomBackground();
		drawRoomStatic();
		drawRoomObjects();
		loadRoomImages();
		drawRoomSprites();
		checkHotspots();

		if (flags[15] == 10) {
			loadSound(4);
			playSound(4);
			drawEndingText();
			endingStep++;

			// endingCounter goes up by one each frame and skips one more at each multiple of 20,
			// so it passes 255 after about 244 frames, roughly 24 seconds.
			if (endingCounter > 0xFF) {
				endingCounter = 0;
				resetGame();

				canDraw = false;
				gameState = STATE_MENU;
				menuCursorMode = 0;

				return;
			}
		}
	}

	/**
	 * Ending scene, shown only in the final room with all five installations done. It hides the
	 * cursor, blacks out the screen and clips drawing to a band 20 to 180 px down. The wrapped
	 * ending text starts at y 160 and rises 1 px per counter step through drawShadedLines' fade,
	 * and the ending picture is drawn over it at (8,20).
	 */
	private void drawEndingText() {
		if (roomId == 3 && roomSection == 3 && wiresDone && oilDone && fuelDone && keyDone && chipDone) {
			try {
				if (endingImage == null) {
					endingImage = loadImage("js");
				}
				if (endingLines == null) {
					endingLines = wrapText("\u0420\u0430\u0437\u0434\u0430\u043b\u0441\u044f \u0433\u0443\u043b \u043c\u043e\u0442\u043e\u0440\u0430...\n\u042f \u0437\u0430\u0432\u0435\u043b\u0430 \u043a\u043e\u0440\u0430\u0431\u043b\u044c \u0438, \u043d\u0430\u043a\u043e\u043d\u0435\u0446, \u0441\u043c\u043e\u0433\u043b\u0430 \u043f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u0411\u0435\u0440\u043c\u0443\u0434\u044b.\n\n\u0415\u043b\u0435\u043d\u0430 \u0432 \u0441\u0432\u043e\u0435\u043c \u0434\u043d\u0435\u0432\u043d\u0438\u043a\u0435 \u043d\u0430\u043f\u0438\u0441\u0430\u043b\u0430: \"\u0431\u043e\u043b\u044c\u0448\u0438\u0435 \u0432\u043e\u043b\u043d\u044b, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043a\u0440\u0443\u0436\u0430\u0442 \u0432\u043e\u043a\u0440\u0443\u0433, \u043c\u043e\u0438 \u0433\u043b\u0430\u0437\u0430 \u043d\u0435 \u043c\u043e\u0433\u043b\u0438 \u0432\u0438\u0434\u0435\u0442\u044c \u0441\u043e\u043b\u043d\u0446\u0435, \u0438 \u0437\u0432\u0435\u0437\u0434\u044b\u2026  \u044f \u043c\u043d\u043e\u0433\u043e\u0435 \u043f\u043e\u0432\u0438\u0434\u0430\u043b\u0430 \u0432 \u044d\u0442\u043e\u0439 \u0436\u0438\u0437\u043d\u0438, \u043d\u043e \u043d\u0438\u043a\u043e\u0433\u0434\u0430 \u043f\u0440\u0435\u0436\u0434\u0435 \u043d\u0435 \u0432\u0441\u0442\u0440\u0435\u0447\u0430\u043b\u0430 \u0442\u0430\u043a\u043e\u0433\u043e \u0448\u0442\u043e\u0440\u043c\u0430! \u042f \u0431\u044b\u043b\u0430 \u0440\u0430\u0437\u0431\u0438\u0442\u0430 \u0432 \u043c\u043e\u0440\u0441\u043a\u043e\u0439 \u043f\u0443\u0447\u0438\u043d\u043e\u0439\u2026\u2026\"", DEFAULT_SCREEN_WIDTH - 16, font);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			graphics.setFont(font);
			player.visible = false;

			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);

			graphics.setClip(0, 20, 176, 160);
			graphics.setColor(0, 128, 255);
			if (endingTimer < DEFAULT_SCREEN_HEIGHT - 30) {
				graphics.setColor(255, 255, 255);
				endingCounter++;
				if (endingCounter % 20 == 0) {
					endingCounter++;
				}
				if (endingCounter < 300) {
					endingStep = drawShadedLines(endingLines, 10, 160 - endingCounter, scrollPos, 14, font);
				}

				graphics.drawImage(endingImage, 8, 20, Graphics.TOP | Graphics.LEFT);
				System.out.println(endingCounter + "----------------");
			}
		}
	}

	/**
	 * Handles key 5 and key 0 at the cursor's current position. Each spot is a rectangle with
	 * exclusive bounds on the cursor's top-left corner. The blocks run in sequence, so a room
	 * change made by an earlier block is seen by later blocks in the same press. Most exits and
	 * inspections require an empty hand (frame 0). Pickups test overlap with the item image, and
	 * uses require frame 1 and the selected item's code.
	 */
	private void handleCursorAction(int keyCode) {
		int oldX = player.x;
		int oldY = player.y;

		// Key 5 at the spot 44..52 by 114..122 in the start room moves to the hub, showing a
		// message the first time only.
		if (roomId == 0 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 43 && oldX < 53 && oldY > 113 && oldY < 123) {
			if (!firstMessageShown) {
				dialogueText = "\u041e \u0431\u043e\u0436\u0435! \u041a\u0430\u043a\u043e\u0439 \u0443\u0436\u0430\u0441, \u0437\u0434\u0435\u0441\u044c \u0447\u044c\u0435 \u0442\u043e \u0442\u0435\u043b\u043e";
				firstMessageShown = true;
			}
			roomId = 1;
		}

		// Key 0 anywhere on screen leaves the hub for the start room. This test comes before the
		// sub-room exit below, so leaving a sub-room for the hub does not continue on to the start
		// room in the same press.
		if (roomId == 1 && keyCode == KEY_NUM0 && player.frameIndex == 0 && oldX > 0 && oldX < 176 && oldY > 0 && oldY < 208) {
			roomId = 0;
		}

		// Key 0 from sections 1, 2, 4, 5, 6 or 8, or from the final room, returns to the hub at
		// section 0. Section 7 is handled separately.
		if ((roomId == 2 && roomSection == 8 || roomId == 2 && roomSection == 1 || roomId == 2 && roomSection == 2 || roomId == 2 && roomSection == 4 || roomId == 2 && roomSection == 5 || roomId == 2 && roomSection == 6 || roomId == 3)
				&& keyCode == KEY_NUM0 && player.frameIndex == 0 && oldX > 0 && oldX < 176 && oldY > 0 && oldY < 208) {
			roomId = 1;
			roomSection = 0;
		}

		// Section 7 is entered through the floor of section 1, so its exit leads back there.
		if (roomId == 2 && roomSection == 7 && keyCode == KEY_NUM0 && player.frameIndex == 0 && oldX > 0 && oldX < 176 && oldY > 0 && oldY < 208) {
			roomId = 2;
			roomSection = 1;
		}

		if (roomId == 2 && roomSection == 8 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 139 && oldX < 154 && oldY > 38 && oldY < 48) {
			dialogueText = "\u041a\u0440\u0430\u043d \u0431\u044b\u043b \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d";
		}

		if (roomId == 2 && roomSection == 1 && keyCode == KEY_NUM5 && player.frameIndex == 0) {
			if (oldX > 98 && oldX < 168 && oldY > 28 && oldY < 73 || oldX > 13 && oldX < 33 && oldY > 38 && oldY < 58) {
				dialogueText = "\u0425\u043e\u0440\u043e\u0448\u0438\u0435, \u043f\u0440\u0435\u043a\u0440\u0430\u0441\u043d\u044b\u0435 \u0444\u0440\u0435\u0441\u043a\u0438";
			}
			// The floor spot in section 1 shows a refusal message until the crowbar has been used
			// there. Using the crowbar sets all three lock flags together, and then the spot leads
			// to section 7, with its message the first time.
			if (oldX > 40 && oldX < 60 && oldY > 165 && oldY < 190 && !lockPried && !lockReady) {
				dialogueText = "\u041d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f";
			} else if (oldX > 40 && oldX < 60 && oldY > 165 && oldY < 190 && lockPried && crowbarApplied && lockReady) {
				roomId = 2;
				roomSection = 7;
				if (!holdMessageShown) {
					dialogueText = "\u042d\u0442\u043e \u043a\u043e\u0440\u0430\u0431\u0435\u043b\u044c\u043d\u044b\u0439 \u0442\u0440\u044e\u043c";
					holdMessageShown = true;
				}
				tripSeen = true;
			}
		}

		// Hub doors chosen by cursor position. Sections 8 and 1 are always open. Section 2 needs
		// the button, the final room needs all three black-key conditions, section 4 needs the
		// item in the final room, and sections 5 and 6 need the white and blue key doors. A locked
		// door shows the same refusal message each time.
		if (roomId == 1 && keyCode == KEY_NUM5 && player.frameIndex == 0) {
			if (oldX > 15 && oldX < 27 && oldY > 133 && oldY < 153) {
				roomId = 2;
				roomSection = 8;
			}
			if (oldX > 38 && oldX < 48 && oldY > 108 && oldY < 123) {
				roomId = 2;
				roomSection = 1;
			}
			if (oldX > 53 && oldX < 63 && oldY > 93 && oldY < 108 && buttonPressed) {
				roomId = 2;
				roomSection = 2;
			} else if (oldX > 53 && oldX < 63 && oldY > 93 && oldY < 108 && !buttonPressed) {
				dialogueText = "\u0414\u0432\u0435\u0440\u044c \u0437\u0430\u043f\u0435\u0440\u0442\u0430!";
			}
			if (oldX > 80 && oldX < 95 && oldY > 73 && oldY < 103 && doorThreeUnlocked && cabinetOpened && contactsFixed) {
				roomId = 3;
				roomSection = 3;
			} else if (oldX > 80 && oldX < 95 && oldY > 73 && oldY < 103 && !doorThreeUnlocked) {
				dialogueText = "\u0414\u0432\u0435\u0440\u044c \u0437\u0430\u043f\u0435\u0440\u0442\u0430!";
			}
			if (oldX > 113 && oldX < 123 && oldY > 78 && oldY < 118 && soundTaken) {
				roomId = 2;
				roomSection = 4;
			} else if (oldX > 113 && oldX < 123 && oldY > 78 && oldY < 118 && !soundTaken) {
				dialogueText = "\u0414\u0432\u0435\u0440\u044c \u0437\u0430\u043f\u0435\u0440\u0442\u0430!";
			}
			if (oldX > 128 && oldX < 138 && oldY > 113 && oldY < 128 && doorOneUnlocked) {
				roomId = 2;
				roomSection = 5;
			} else if (oldX > 128 && oldX < 138 && oldY > 113 && oldY < 128 && !doorOneUnlocked) {
				dialogueText = "\u0414\u0432\u0435\u0440\u044c \u0437\u0430\u043f\u0435\u0440\u0442\u0430!";
			}
			if (oldX > 150 && oldX < 163 && oldY > 123 && oldY < 153 && doorTwoUnlocked) {
				roomId = 2;
				roomSection = 6;
			} else if (oldX > 150 && oldX < 163 && oldY > 123 && oldY < 153 && !doorTwoUnlocked) {
				dialogueText = "\u0414\u0432\u0435\u0440\u044c \u0437\u0430\u043f\u0435\u0440\u0442\u0430!";
			}
		}

		// In section 6, the small cupboard spot opens it and a larger area around it closes it;
		// the else-if makes one press a toggle. The small safe spot always opens an unlocked safe,
		// the wider strip toggles it, and a locked safe shows only dots.
		if (roomId == 2 && roomSection == 6 && keyCode == KEY_NUM5 && player.frameIndex == 0) {
			if (oldX > 93 && oldX < 113 && oldY > 68 && oldY < 78 && !cupboardOpen) {
				cupboardOpen = true;
			} else if (oldX > 88 && oldX < 123 && oldY > 38 && oldY < 103 && cupboardOpen) {
				cupboardOpen = false;
			}
			if (oldX > 153 && oldX < 163 && oldY > 78 && oldY < 93 && safeUnlocked) {
				safeOpen = true;
			} else if (oldX > 157 && oldX < 168 && oldY > 63 && oldY < 103 && safeUnlocked && safeOpen) {
				safeOpen = false;
			} else if (oldX > 157 && oldX < 168 && oldY > 63 && oldY < 103 && safeUnlocked && !safeOpen) {
				safeOpen = true;
			} else if (oldX > 153 && oldX < 163 && oldY > 78 && oldY < 93 && !safeUnlocked) {
				dialogueText = "..........";
			}
		}

		if (roomId == 2 && roomSection == 1 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 58 && oldX < 68 && oldY > 73 && oldY < 93 && !pendulumUsed) {
			dialogueText = "\u041d\u0435 \u0434\u0432\u0438\u0436\u0435\u0442\u0441\u044f";
		}

		// With all five installations done, an empty-hand press at 61..69 by 81..89 in the final
		// room sets the completion flag. drawGameFrame then starts the ending on the next frame.
		if (roomId == 3 && roomSection == 3 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 60 && oldX < 70 && oldY > 80 && oldY < 90 && wiresDone && oilDone && fuelDone
				&& keyDone && chipDone) {
			flags[15] = 10;
		}

		// One-time inspection messages, each guarded by its own shown flag; the section 7 message
		// also needs tripSeen, which is set on entering through the floor.
		if (roomId == 2 && roomSection == 4 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 53 && oldX < 98 && oldY > 148 && oldY < 168 && !capMessageShown) {
			dialogueText = "\u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e \u044d\u0442\u043e \u0442\u0435\u043b\u043e \u043a\u0430\u043f\u0438\u0442\u0430\u043d\u0430";
			capMessageShown = true;
		}

		if (roomId == 2 && roomSection == 7 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 83 && oldX < 163 && oldY > 168 && oldY < 183 && !driedCorpseMessageShown && tripSeen) {
			dialogueText = "\u041e\u0442\u043a\u0443\u0434\u0430 \u0442\u0443\u0442 \u0432\u044b\u0441\u043e\u0445\u0448\u0438\u0439 \u0442\u0440\u0443\u043f... \u041e\u0447\u0435\u043d\u044c \u0441\u0442\u0440\u0430\u043d\u043d\u043e";
			driedCorpseMessageShown = true;
		}

		if (roomId == 2 && roomSection == 5 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 133 && oldX < 168 && oldY > 48 && oldY < 113) {
			dialogueText = "... \u0417\u0430\u043c\u043e\u043a \u0441\u043b\u043e\u043c\u0430\u043d";
		}

		if (roomId == 1 && roomSection == 0 && keyCode == KEY_NUM5 && player.frameIndex == 0 && oldX > 53 && oldX < 88 && oldY > 138 && oldY < 153 && !warmBodyMessageShown) {
			dialogueText = "\u0422\u0440\u0443\u043f \u0435\u0449\u0435 \u0442\u0435\u043f\u043b\u044b\u0439, \u0432\u0435\u0440\u043e\u044f\u0442\u043d\u043e \u043e\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u0443\u043c\u0435\u0440";
			warmBodyMessageShown = true;
		}

		// In section 2, the left spot shows a message, and the cupboard door toggles the same way
		// as the cupboard in section 6.
		if (roomId == 2 && roomSection == 2 && keyCode == KEY_NUM5 && player.frameIndex == 0) {
			if (oldX > 63 && oldX < 88 && oldY > 73 && oldY < 83) {
				dialogueText = "... \u0417\u0430\u043c\u043e\u043a \u0441\u043b\u043e\u043c\u0430\u043d";
			}
			if (oldX > 108 && oldX < 133 && oldY > 73 && oldY < 83 && !cabinetDoorOpen) {
				cabinetDoorOpen = true;
			} else if (oldX > 103 && oldX < 133 && oldY > 43 && oldY < 98 && cabinetDoorOpen) {
				cabinetDoorOpen = false;
			}
		}

		// Pickups share one pattern: the image is loaded, the item is not taken, the room and
		// section match, the cursor overlaps the image at its drawn position, and 5 is pressed.
		// The item is stored under its code with state 2, the caption is set, and the room image
		// is dropped. The taken flag keeps it hidden when loadRoomImages reloads it.
		if (whiteKeyImage != null && !whiteKeyTaken && roomId == 1 && roomSection == 0 && player.collidesWith(whiteKeyImage, 100, 140) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("yaoshi44"), 3, 2, 0, 0, 15, 21);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0431\u0435\u043b\u044b\u0439 \u043a\u043b\u044e\u0447";
			whiteKeyImage = null;
			whiteKeyTaken = true;
		}

		if (redKeyImage != null && !redKeyTaken && roomId == 2 && roomSection == 4 && player.collidesWith(redKeyImage, 52, 155) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("yaoshi22"), 13, 2, 0, 0, 15, 21);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043a\u0440\u0430\u0441\u043d\u044b\u0439 \u043a\u043b\u044e\u0447";
			redKeyImage = null;
			redKeyTaken = true;
		}

		if (pendulumImage != null && !pendulumTaken && roomId == 2 && roomSection == 4 && player.collidesWith(pendulumImage, 152, 86) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("zhongb1"), 14, 2, 0, 0, 15, 20);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043c\u0430\u044f\u0442\u043d\u0438\u043a";
			pendulumImage = null;
			pendulumTaken = true;
		}

		if (spoonImage != null && !spoonTaken && roomId == 2 && roomSection == 1 && player.collidesWith(spoonImage, 110, 105) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("shaozi1"), 6, 2, 0, 0, 26, 9);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u043b\u043e\u0436\u043a\u0430";
			spoonImage = null;
			spoonTaken = true;
		}

		if (oilImage != null && !oilTaken && clockOpen && roomId == 2 && roomSection == 1 && player.collidesWith(oilImage, 58, 57) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("xiaomutong5"), 9, 2, 0, 0, 25, 33);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0431\u0430\u043a \u043c\u0430\u0441\u043b\u0430";
			oilImage = null;
			oilTaken = true;
		}

		if (blueKeyImage != null && !blueKeyTaken && roomId == 2 && roomSection == 7 && player.collidesWith(blueKeyImage, 72, 165) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("yaoshi33"), 7, 2, 0, 0, 15, 21);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0438\u043d\u0438\u0439 \u043a\u043b\u044e\u0447";
			blueKeyImage = null;
			blueKeyTaken = true;
		}

		if (microchipImage != null && !microchipTaken && safeOpen && roomId == 2 && roomSection == 6 && player.collidesWith(microchipImage, 142, 80) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("sj1"), 12, 2, 0, 0, 11, 31);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043c\u0438\u043a\u0440\u043e\u0447\u0438\u043f";
			microchipImage = null;
			microchipTaken = true;
		}

		// The button is not an inventory item; pressing it only unlocks the hub door to section 2.
		if (buttonImage != null && !buttonPressed && roomId == 2 && roomSection == 6 && player.collidesWith(buttonImage, 15, 130) && keyCode == KEY_NUM5) {
			dialogueText = "\u041a\u043d\u043e\u043f\u043a\u0430 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u043b\u0430, \u0440\u0430\u0437\u0434\u0430\u043b\u0441\u044f \u043a\u0430\u043a\u043e\u0439 \u0442\u043e \u0437\u0432\u0443\u043a";
			buttonPressed = true;
		}

		if (fuelImage != null && !fuelTaken && cabinetDoorOpen && roomId == 2 && roomSection == 2 && player.collidesWith(fuelImage, 110, 50) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("xiaomutong"), 10, 2, 0, 0, 35, 40);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0431\u0430\u043a \u0442\u043e\u043f\u043b\u0438\u0432\u0430";
			fuelImage = null;
			fuelTaken = true;
		}

		if (blackKeyImage != null && !blackKeyTaken && roomId == 2 && roomSection == 8 && player.collidesWith(blackKeyImage, 130, 35) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("yaoshi55"), 8, 2, 0, 0, 15, 21);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0447\u0435\u0440\u043d\u044b\u0439 \u043a\u043b\u044e\u0447";
			blackKeyImage = null;
			blackKeyTaken = true;
		}

		// This item is not stored; taking it unlocks the hub door to section 4.
		if (soundItemImage != null && !soundTaken && roomId == 3 && roomSection == 3 && player.collidesWith(soundItemImage, 125, 110) && keyCode == KEY_NUM5) {
			dialogueText = "\u0420\u0430\u0437\u0434\u0430\u043b\u0441\u044f \u043a\u0430\u043a\u043e\u0439 \u0442\u043e \u0437\u0432\u0443\u043a";
			soundItemImage = null;
			soundTaken = true;
		}

		if (cardImage != null && !cardTaken && roomId == 2 && roomSection == 5 && player.collidesWith(cardImage, 36, 150) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("0318"), 4, 2, 0, 0, 20, 20);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u043a\u043b\u044e\u0447-\u043a\u0430\u0440\u0442\u0430";
			cardImage = null;
			cardTaken = true;
		}

		if (goldKeyImage != null && !goldKeyTaken && roomId == 2 && roomSection == 5 && player.collidesWith(goldKeyImage, 51, 95) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("yaoshi11"), 5, 2, 0, 0, 15, 21);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u043e\u043b\u043e\u0442\u043e\u0439 \u043a\u043b\u044e\u0447";
			goldKeyImage = null;
			goldKeyTaken = true;
		}

		if (crowbarImage != null && !crowbarTaken && roomId == 0 && roomSection == 0 && player.collidesWith(crowbarImage, 150, 45) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("gouzi2"), 1, 2, 0, 0, 25, 35);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043b\u043e\u043c";
			crowbarImage = null;
			crowbarTaken = true;
		}

		if (wiresItemImage != null && !wiresTaken && roomId == 0 && roomSection == 0 && player.collidesWith(wiresItemImage, 30, 162) && keyCode == KEY_NUM5) {
			addItemSprite(loadImage("dianxian1"), 2, 2, 0, 0, 27, 30);
			dialogueText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u0440\u043e\u0432\u043e\u0434\u0430";
			wiresItemImage = null;
			wiresTaken = true;
		}

		// Uses with a held item. Each check compares the cursor spot and the code of the selected
		// inventory item, then useItem removes the item and a flag records the effect. In the
		// final room, wires, oil or fuel at one spot, the red key and the microchip complete the
		// five installations.
		if (keyCode == KEY_NUM5) {
			if (roomId == 3 && roomSection == 3 && player.frameIndex == 1) {
				if (oldX > 118 && oldX < 133 && oldY > 133 && oldY < 148 && inventory[selectedItemIndex].itemCode == 2) {
					useItem(2, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u044b \u043f\u0440\u043e\u0432\u043e\u0434\u0430";
					wiresUsed = true;
					wiresDone = true;
				}
				if (oldX > 40 && oldX < 53 && oldY > 138 && oldY < 153) {
					if (inventory[selectedItemIndex].itemCode == 9) {
						useItem(9, 2);
						dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043e \u043c\u0430\u0441\u043b\u043e";
						oilDone = true;
					} else if (inventory[selectedItemIndex].itemCode == 10) {
						useItem(10, 2);
						dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043e \u0442\u043e\u043f\u043b\u0438\u0432\u043e";
						fuelDone = true;
					}
				}
				if (oldX > 60 && oldX < 70 && oldY > 80 && oldY < 90 && inventory[selectedItemIndex].itemCode == 13) {
					useItem(13, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u043a\u043b\u044e\u0447";
					instrumentPlaced = true;
					keyPlaced = true;
					keyDone = true;
				}
				if (oldX > 43 && oldX < 58 && oldY > 98 && oldY < 108 && inventory[selectedItemIndex].itemCode == 12) {
					useItem(12, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u043c\u0438\u043a\u0440\u043e\u0447\u0438\u043f";
					microchipPlaced = true;
					chipDone = true;
				}
			}
			// The gold key used on the safe spot in section 6 unlocks the safe; drawRoomSprites
			// then shows it open after the next press there.
			if (roomId == 2 && roomSection == 6 && player.frameIndex == 1 && oldX > 153 && oldX < 163 && oldY > 78 && oldY < 93 && inventory[selectedItemIndex].itemCode == 5) {
				useItem(5, 2);
				dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u043a\u043b\u044e\u0447";
				safeUnlocked = true;
			}
			// In section 1, the crowbar opens the floor to section 7 and the pendulum opens the
			// clock, which reveals the oil.
			if (roomId == 2 && roomSection == 1 && player.frameIndex == 1) {
				if (oldX > 40 && oldX < 60 && oldY > 165 && oldY < 190 && inventory[selectedItemIndex].itemCode == 1) {
					useItem(1, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u043b\u043e\u043c";
					crowbarApplied = true;
					lockPried = true;
					lockReady = true;
				}
				if (oldX > 55 && oldX < 65 && oldY > 73 && oldY < 93 && inventory[selectedItemIndex].itemCode == 14) {
					useItem(14, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u043c\u0430\u044f\u0442\u043d\u0438\u043a";
					clockOpen = true;
					pendulumUsed = true;
				}
			}
			// Hub uses. The white and blue keys open the doors to sections 5 and 6. At the panel
			// spot, the spoon must be used first (cabinetOpened) and the card second
			// (contactsFixed); only then is the black key accepted at the door to the final room.
			// An early card or black key shows a refusal message and stays in the inventory.
			if (roomId == 1 && player.frameIndex == 1) {
				if (oldX > 128 && oldX < 138 && oldY > 113 && oldY < 128 && inventory[selectedItemIndex].itemCode == 3) {
					useItem(3, 2);
					dialogueText = "\u0429\u0435\u043b\u0447\u043a\u0438... \u0414\u0432\u0435\u0440\u044c \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c";
					doorOneUnlocked = true;
				}
				if (oldX > 150 && oldX < 163 && oldY > 123 && oldY < 153 && inventory[selectedItemIndex].itemCode == 7) {
					useItem(7, 2);
					dialogueText = "\u0429\u0435\u043b\u0447\u043a\u0438... \u0414\u0432\u0435\u0440\u044c \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c";
					doorTwoUnlocked = true;
				}
				if (oldX > 80 && oldX < 95 && oldY > 73 && oldY < 103 && inventory[selectedItemIndex].itemCode == 8) {
					if (cabinetOpened && contactsFixed) {
						useItem(8, 2);
						dialogueText = "\u0429\u0435\u043b\u0447\u043a\u0438... \u0414\u0432\u0435\u0440\u044c \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c";
						doorThreeUnlocked = true;
					} else {
						dialogueText = "\u041d\u0435 \u0432\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f";
					}
				}
				if (oldX > 96 && oldX < 103 && oldY > 78 && oldY < 93 && inventory[selectedItemIndex].itemCode == 4) {
					if (cabinetOpened) {
						useItem(4, 2);
						dialogueText = "\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043a\u043b\u044e\u0447";
						contactsFixed = true;
					} else {
						dialogueText = "\u041f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u044b \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b";
					}
				} else if (oldX > 96 && oldX < 103 && oldY > 78 && oldY < 93 && inventory[selectedItemIndex].itemCode == 6) {
					useItem(6, 2);
					dialogueText = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0432\u043c\u0435\u0441\u0442\u0435 \u0441";
					cabinetOpened = true;
				}
			}
		}
	}

	/**
	 * Returns every room, puzzle and message flag to the start of a game, with roomId and
	 * roomSection at 0. It drops all room images so the next game loads them again.
	 */
	private void resetAllFlags() {
		roomId = 0;
		backImage1 = null;
		whiteKeyImage = null;
		goldKeyImage = null;
		blueKeyImage = null;
		soundItemImage = null;
		redKeyImage = null;
		wiresImage = null;
		instrumentImage = null;
		pipeImage = null;
		keyPieceImage = null;
		cabinetImage = null;
		wiresItemImage = null;
		decorImage = null;
		crowbarImage = null;
		shelfImage = null;
		mirrorImage = null;
		personImage = null;
		windowImage2 = null;
		hookImage = null;
		hangerImage = null;
		wardrobeImage = null;
		lampImage3 = null;
		windowImage = null;
		cardImage = null;
		flowerImage = null;
		clockImage = null;
		flowerImage2 = null;
		tableImage = null;
		floorImage2 = null;
		floorImage = null;
		spoonImage = null;
		chairImage3 = null;
		chairImage4 = null;
		safeImage = null;
		daguiImage = null;
		buttonImage = null;
		stoolImage = null;
		cabinetImage2 = null;
		mirrorImage2 = null;
		matImage = null;
		blackKeyImage = null;
		tableImage2 = null;
		cabinetImage3 = null;
		posterImage = null;
		bookImage = null;
		lampImage2 = null;
		personImage3 = null;
		mishiImage = null;
		personImage2 = null;
		microchipImage = null;
		fuelImage = null;
		pendulumImage = null;
		clockWithPendulumImage = null;
		oilImage = null;
		backImage3 = null;
		backImage4 = null;
		backImage5 = null;
		doorOneUnlocked = false;
		doorTwoUnlocked = false;
		safeUnlocked = false;
		doorThreeUnlocked = false;
		lockReady = false;
		pendulumUsed = false;
		lockPried = false;
		cabinetOpened = false;
		holdMessageShown = false;
		wiresDone = false;
		keyDone = false;
		chipDone = false;
		oilDone = false;
		fuelDone = false;
		contactsFixed = false;
		cupboardOpen = false;
		safeOpen = false;
		spareFlag = false;
		microchipTaken = false;
		buttonPressed = false;
		cabinetDoorOpen = false;
		fuelTaken = false;
		blackKeyTaken = false;
		soundTaken = false;
		wiresTaken = false;
		crowbarTaken = false;
		whiteKeyTaken = false;
		cardTaken = false;
		goldKeyTaken = false;
		spoonTaken = false;
		blueKeyTaken = false;
		redKeyTaken = false;
		pendulumTaken = false;
		clockOpen = false;
		oilTaken = false;
		crowbarApplied = false;
		wiresUsed = false;
		instrumentPlaced = false;
		keyPlaced = false;
		microchipPlaced = false;
		moveLocked = false;
		unlockTimer = 0;
		roomSection = 0;
		firstMessageShown = false;
		driedCorpseMessageShown = false;
		warmBodyMessageShown = false;
		tripSeen = false;
		capMessageShown = false;
	}

	private void drawSubtitle(String text) {
		if (text.length() == 0) {
			return;
		}
		graphics.setFont(font);
		graphics.setColor(250, 223, 134);
		graphics.drawString(text, (DEFAULT_SCREEN_WIDTH - font.stringWidth(text)) / 2, DEFAULT_SCREEN_HEIGHT - 50 + 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a caption of at most two lines at the bottom; anything past the second line is not
	 * drawn. Each line grows one character at a time until it is wider than the screen minus twice
	 * textMargin, reaches the last character, or reaches a newline. The character that ends the
	 * line stays in it. Text that fits on one line leaves the second line empty.
	 */
	private void drawDialogue(String text) {

		if (text.length() == 0) {
			return;

		}

		graphics.setFont(font);
		graphics.setColor(250, 223, 134);
		String lineOne = "";
		String lineTwo = "";
		int ndx = 0;
		try {
			// the first line ends at the width limit, the last char or a newline
			while (true) {
				lineOne = text.substring(0, ndx + 1);
				if (font.stringWidth(lineOne) > DEFAULT_SCREEN_WIDTH - 2 * textMargin || ndx >= text.length() - 1 || text.charAt(ndx) == '\n') {
					break;
				}
				ndx++;
			}
			String otherLines = text.substring(ndx + 1, text.length());
			int ndx2 = 0;
			if (otherLines.length() > 0) {
				while (true) {
					lineTwo = otherLines.substring(0, ndx2 + 1);
					if (font.stringWidth(lineTwo) > DEFAULT_SCREEN_WIDTH - 2 * textMargin || ndx2 >= otherLines.length() - 1 || otherLines.charAt(ndx2) == '\n') {
						break;
					}
					ndx2++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.drawString(lineOne, (textMargin - 4) - 3, DEFAULT_SCREEN_HEIGHT - 50 + 10, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(lineTwo, (textMargin - 4) - 3, DEFAULT_SCREEN_HEIGHT - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Wraps text into lines no wider than pixelWidth by adding up single-character widths. A
	 * newline ends a line and is not kept; when the width is exceeded, the character that
	 * overflowed starts the next line. For example, "a\n\nb" gives "a", "" and "b", and an empty
	 * string gives one empty line. A final newline adds no empty line.
	 */
	public String[] wrapText(String s, int pixelWidth, Font textFont) {
		String[] lines = null;
		Vector line = new Vector();
		int lineWidth;
		int lineCount;
		char c;
		int end;
		int start;
		boolean newLine;
		lineCount = 0;
		int len = s.length();
		start = 0;
		end = 0;
		do {
			lineWidth = 0;
			newLine = false;
			for (start = end; end < len; end++) {
				c = s.charAt(end);
				if (c == '\n') {
					end++;
					newLine = true;
					break;
				} else {
					lineWidth += textFont.stringWidth("" + c);
					if (lineWidth > pixelWidth) {
						break;
					}
				}
			}
			lineCount++;
			if (newLine) {
				line.addElement(s.substring(start, end - 1));
			} else {
				line.addElement(s.substring(start, end));
			}
		} while (end < len);
		lines = new String[lineCount];
		line.copyInto(lines);
		return lines;
	}

	private void addItem(Image image, int imgCode, int imgState) {
		addItemSprite(image, imgCode, imgState, 0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Puts an item into the first empty inventory slot, records its state in flags under its code,
	 * and sets its frame to the given rectangle. When all slots are full, nothing is stored. The y
	 * position centres the item around y 133: a 21 px high key gets 133 - 10 = 123.
	 */
	private void addItemSprite(Image image, int imgCode, int imgState,
			int frameX, int frameY, int frameWidth, int frameHeight) {
		boolean added = false;
		for (int i = 0; i < inventory.length; i++) {
			if (!added && inventory[i] == null) {
				added = true;
				flags[imgCode] = imgState;
				try {
					inventory[i] = new Sprite(image, 1);
					inventory[i].itemCode = imgCode;
					inventory[i].frameRects[0][0] = frameX;
					inventory[i].frameRects[0][1] = frameY;
					inventory[i].frameRects[0][2] = frameWidth;
					inventory[i].frameRects[0][3] = frameHeight;
					inventory[i].insetLeft = inventory[i].frameRects[0][0];
					inventory[i].insetTop = inventory[i].frameRects[0][1];
					inventory[i].frameWidth = inventory[i].frameRects[0][2];
					inventory[i].frameHeight = inventory[i].frameRects[0][3];
					inventory[i].y = 130 - inventory[i].frameRects[0][3] / 2 - 2 - 5 + 10;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Removes the used item and shifts the later items down one slot. For example, using B in [A,
	 * B, C, null] gives [A, C, null, null]. It then records the code's new state, clears the
	 * caption so the caller can set its own, empties the hand and clears the selection;
	 * drawInventory selects slot 0 again the next time it opens.
	 */
	private void useItem(int imgCode, int imgState) {
		usedItemCase = imgCode;
		usedItemValue = imgState;
		int itemPos = 0;
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] != null) {
				if (inventory[i].itemCode == imgCode) {
					itemPos = i;
					break;
				}
			} else {
				break;
			}
		}
		// shift the remaining items left over the used one
		for (int i = itemPos + 1; i < inventory.length; i++) {
			if (inventory[i] != null) {
				inventory[i - 1] = inventory[i];
			} else {
				inventory[i - 1] = null;
				break;
			}
		}
		dialogueText = "";
		flags[imgCode] = imgState;
		player.frameIndex = 0;
		itemInHand = false;
		selectedItemIndex = -1;
	}

	/**
	 * Fixes the selection before drawing: a selection on an empty slot becomes -1, and -1 becomes
	 * slot 0 when slot 0 holds an item. It names the selected item in the hint caption every
	 * frame. It then tiles the background strip across the screen and draws the selection centred
	 * with up to two neighbours on each side, 55 px apart, so the outer ones fall partly off
	 * screen.
	 */
	private void drawInventory() {
		if (selectedItemIndex != -1 && inventory[selectedItemIndex] == null) {
			selectedItemIndex = -1;
		}
		if (selectedItemIndex == -1 && inventory[0] != null) {
			selectedItemIndex = 0;
		}
		if (selectedItemIndex != -1 && inventory[selectedItemIndex] != null) {
			switch (inventory[selectedItemIndex].itemCode) {
				case 1:
					hintText = "\u041b\u043e\u043c";
					break;
				case 2:
					hintText = "\u041f\u0440\u043e\u0432\u043e\u0434\u0430";
					break;
				case 3:
					hintText = "\u0411\u0435\u043b\u044b\u0439 \u043a\u043b\u044e\u0447";
					break;
				case 4:
					hintText = "\u041a\u043b\u044e\u0447-\u043a\u0430\u0440\u0442\u0430 0318";
					break;
				case 5:
					hintText = "\u0417\u043e\u043b\u043e\u0442\u043e\u0439 \u043a\u043b\u044e\u0447";
					break;
				case 6:
					hintText = "\u041b\u043e\u0436\u043a\u0430";
					break;
				case 7:
					hintText = "\u0421\u0438\u043d\u0438\u0439 \u043a\u043b\u044e\u0447";
					break;
				case 8:
					hintText = "\u0427\u0435\u0440\u043d\u044b\u0439 \u043a\u043b\u044e\u0447";
					break;
				case 9:
					hintText = "\u0411\u0430\u043a \u043c\u0430\u0441\u043b\u0430";
					break;
				case 10:
					hintText = "\u0411\u0430\u043a \u0442\u043e\u043f\u043b\u0438\u0432\u0430";
					break;
				case 11:
					hintText = "\u0411\u0430\u0442\u0430\u0440\u0435\u044f";
					break;
				case 12:
					hintText = "\u041c\u0438\u043a\u0440\u043e\u0447\u0438\u043f";
					break;
				case 13:
					hintText = "\u041a\u0440\u0430\u0441\u043d\u044b\u0439 \u043a\u043b\u044e\u0447";
					break;
				case 14:
					hintText = "\u041c\u0430\u044f\u0442\u043d\u0438\u043a";
					break;
				default:
					dialogueText = "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442";
					break;
			}
		}
		if (spareImage6 == null) {
		}
		if (toolBackIcon == null) {
			try {
				toolBackIcon = new Sprite(loadImage("toolback"), 1);
				toolBackIcon.y = 106;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// One more tile than fits is drawn so the partial last tile covers the right edge; a 40 px
		// tile on 176 gives 176 / 40 = 4, so 5 tiles cover 0 to 200.
		int limit = DEFAULT_SCREEN_WIDTH / toolBackIcon.frameRects[0][2];
		for (int j = 0; j <= limit; j++) {
			toolBackIcon.x = j * toolBackIcon.frameRects[0][2];
			toolBackIcon.draw(graphics);
		}
		// the selected item in the middle, up to two neighbours on each side
		if (selectedItemIndex != -1) {
			inventory[selectedItemIndex].x = DEFAULT_SCREEN_WIDTH / 2
					- inventory[selectedItemIndex].frameRects[0][2] / 2;
			inventory[selectedItemIndex].draw(graphics);
			if (selectedItemIndex > 0 && inventory[selectedItemIndex - 1] != null) {

				inventory[selectedItemIndex - 1].x = DEFAULT_SCREEN_WIDTH / 2 - 55
						- inventory[selectedItemIndex - 1].frameRects[0][2] / 2;
				inventory[selectedItemIndex - 1].draw(graphics);
			}
			if (selectedItemIndex > 1 && inventory[selectedItemIndex - 2] != null) {
				inventory[selectedItemIndex - 2].x = DEFAULT_SCREEN_WIDTH / 2 - 110
						- inventory[selectedItemIndex - 2].frameRects[0][2] / 2;
				inventory[selectedItemIndex - 2].draw(graphics);
			}
			if (selectedItemIndex < inventory.length - 1
					&& inventory[selectedItemIndex + 1] != null) {
				inventory[selectedItemIndex + 1].x = DEFAULT_SCREEN_WIDTH / 2 + 55
						- inventory[selectedItemIndex + 1].frameRects[0][2] / 2;
				inventory[selectedItemIndex + 1].draw(graphics);
			}
			if (selectedItemIndex < inventory.length - 2
					&& inventory[selectedItemIndex + 2] != null) {
				inventory[selectedItemIndex + 2].x = DEFAULT_SCREEN_WIDTH / 2 + 110
						- inventory[selectedItemIndex + 2].frameRects[0][2] / 2;
				inventory[selectedItemIndex + 2].draw(graphics);
			}
		}
	}

	/**
	 * Inventory keys. Key 1 closes the inventory and drops any held item. Left and right move the
	 * selection within the filled slots, and right stops at the first empty slot. 5 or fire takes
	 * the selected item into the hand and closes the inventory, so the next 5 in the room tries to
	 * use it.
	 */
	private void handleInventoryNav(int keyCode) {
		if (keyCode == KEY_NUM1) {
			inventoryOpen = false;
			itemInHand = false;
			player.frameIndex = 0;
		} else if (keyCode == KEY_NUM4 || keyCode == DEFAULT_KEY_LEFT) {
			if (selectedItemIndex > 0) {
				selectedItemIndex--;
			}
		} else if (keyCode == KEY_NUM6 || keyCode == DEFAULT_KEY_RIGHT) {
			if (inventory[selectedItemIndex + 1] != null) {
				selectedItemIndex++;
			}
		} else if (keyCode == KEY_NUM5 || keyCode == DEFAULT_KEY_FIRE) {
			if (selectedItemIndex != -1) {

				player.frameIndex = 1;
				itemInHand = true;
				inventoryOpen = false;
			}
		}
	}

	/**
	 * Applies the device settings, then recreates the back buffer and its graphics at the final
	 * screen size, replacing the buffer made with the defaults.
	 */
	private void init() throws Exception {
		applyDeviceSettings();
		backBuffer = Image.createImage(DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT);
		graphics = backBuffer.getGraphics();
	}
}
