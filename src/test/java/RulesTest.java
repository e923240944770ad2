/*
 * Tests Sprite collision, Sprite frame drawing and GameScreen.wrapText on their own, after a
 * single phone start that provides images, fonts and a GameScreen instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	private static GameScreen screen;

	@BeforeClass
	public static void startThePhone() throws Exception {
		screen = Phone.start();
	}

	/**
	 * Builds a blank 10 by 10 sprite with one frame at (x, y).
	 */
	private static Sprite sprite(int x, int y) throws Exception {
		Sprite s = new Sprite(Image.createImage(10, 10), 1);
		s.x = x;
		s.y = y;
		return s;
	}

	@Test
	public void spritesCollideByOverlapAreaInsetBoxesOrRadiusAndNotWhenInvisible() throws Exception {
		Sprite a = sprite(0, 0);
		// Boxes overlapping by 5 by 5 collide, while boxes that only touch at x 10 do not.
		assertTrue(a.collidesWith(sprite(5, 5), 1));
		assertFalse(a.collidesWith(sprite(10, 0), 1));
		a.minOverlapArea = 25;
		// An overlap must exceed minOverlapArea: 5 by 5 gives 25, which is not above 25, while
		// offset (4, 5) gives 6 by 5, which is 30.
		assertFalse(a.collidesWith(sprite(5, 5), 1));
		assertTrue(a.collidesWith(sprite(4, 5), 1));

		a.insetLeft = 3;
		a.frameWidth = 4;
		// With insetLeft 3 and frameWidth 4, a sprite at x 6 still overlaps, while one at 7 or at
		// -10 does not.
		assertTrue(a.collidesWith(sprite(6, 0)));
		assertFalse(a.collidesWith(sprite(7, 0)));
		assertFalse(a.collidesWith(sprite(-10, 0)));

		Sprite b = sprite(8, 0);
		a.radius = 5;
		b.radius = 5;
		// With radius 5 each, sprites 8 apart collide and 10 apart do not, since 10 is not less
		// than the sum of the radii.
		assertTrue(a.collidesWith(b, 2));
		b.x = 10;
		assertFalse(a.collidesWith(b, 2));

		b.x = 0;
		// An invisible sprite never collides, whatever the mode and whichever side calls.
		b.visible = false;
		assertFalse(a.collidesWith(b, 1));
		assertFalse(a.collidesWith(b, 0));
		assertFalse(b.collidesWith(a, 2));
	}

	@Test
	public void aSpriteCollidesWithAnImageByOverlapAreaInsetBoxOrRadiusAndNotWhenInvisible() throws Exception {
		Image image = Image.createImage(10, 10);
		Sprite a = sprite(0, 0);
		// An image at (9, 9) overlaps by 1 by 1, which is enough by default but not once
		// minOverlapArea is 1.
		assertTrue(a.collidesWith(image, 9, 9));
		assertFalse(a.collidesWith(image, 10, 0));
		assertFalse(a.collidesWith(image, -10, 0));
		a.minOverlapArea = 1;
		assertFalse(a.collidesWith(image, 9, 9));

		a.insetLeft = 3;
		// With insetLeft 3 and mode 0, an image at x 6 overlaps and one at x 7 does not.
		assertTrue(a.collidesWith(image, 6, 0, 0));
		assertFalse(a.collidesWith(image, 7, 0, 0));

		a.radius = 5;
		// With radius 5 and mode 2, an image at x 4 collides and one at x 5 does not.
		assertTrue(a.collidesWith(image, 4, 0, 2));
		assertFalse(a.collidesWith(image, 5, 0, 2));

		a.visible = false;
		assertFalse(a.collidesWith(image, 0, 0));
	}

	@Test
	public void aRotatedSpriteDrawsItsCurrentFrameAtItsPlace() throws Exception {
		int[] rgb = new int[20 * 10];
		for (int i = 0; i < rgb.length; i++) {
			// The left half is red and the right half blue, so frame 1 of the two 10-pixel frames
			// is all blue.
			rgb[i] = i % 20 < 10 ? 0xFFFF0000 : 0xFF0000FF;
		}
		Sprite s = new Sprite(Image.createRGBImage(rgb, 20, 10, false), 2);
		s.frameIndex = 1;
		s.x = 5;
		s.y = 5;
		int[] pixel = new int[1];
		// The 10 by 10 frame drawn at (5, 5) covers pixel (9, 9) after any quarter turn, so that
		// pixel must be blue in every mode.
		for (int mode = Sprite.MODE_ROTATE_90; mode <= Sprite.MODE_ROTATE_270; mode++) {
			Image target = Image.createImage(20, 20);
			s.drawFrame(target.getGraphics(), mode);
			target.getRGB(pixel, 0, 1, 9, 9, 1, 1);
			assertEquals("mode " + mode, 0x0000FF, pixel[0] & 0xFFFFFF);
		}
	}

	@Test
	public void wrapTextBreaksAtTheWidthAndAtNewlinesAndKeepsTheLastLine() {
		Font font = Font.getDefaultFont();
		// Empty lines inside the text are kept, but a trailing newline adds no empty line.
		assertArrayEquals(new String[] {"ab", "", "cd"}, screen.wrapText("ab\n\ncd", 1000, font));
		assertArrayEquals(new String[] {"ab"}, screen.wrapText("ab\n", 1000, font));

		String text = "Какой то корабль... Возможно, я смогу на нем спастись из этого ада.";
		// This width holds only part of the first sentence, which forces several breaks; joining
		// the lines must give back the exact text, so nothing is dropped or added at a break.
		int width = font.stringWidth("Какой то кора");
		String[] lines = screen.wrapText(text, width, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertTrue(lines.length > 4);
		assertEquals(text, joined.toString());
	}
}
