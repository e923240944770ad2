/*
 * Splits one image into equal-width frames laid side by side, draws the current frame by clipping
 * to it, and moves by a per-call velocity. It also tests hits against another sprite or an image
 * in three ways: overlap area, inset boxes or centre distance. Hidden sprites neither move nor
 * collide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	/**
	 * Mode values for drawFrame; mode 3 draws the frame mirrored.
	 */
	public static final int MODE_ROTATE_90 = 0;

	public static final int MODE_ROTATE_180 = 1;

	public static final int MODE_ROTATE_270 = 2;

	public Image image;

	public int frameIndex;

	public int frameCount;

	public int[][] frameRects;

	public int x;

	public int y;
	
	public int reserved2;

	public boolean visible = true;

	public int dx;

	public int dy;

	/**
	 * Insets shift the box used by the box test (iType 0).
	 */
	public int insetLeft = 0;

	public int insetTop = 0;

	/**
	 * Used only by the centre-distance test, where the two sprites' radii are summed.
	 */
	public int radius = 0;

	/**
	 * Copied from frame 0, so the box test ignores size changes between frames.
	 */
	public int frameWidth = 0;

	public int frameHeight = 0;

	/**
	 * A hit in overlap mode needs an area greater than the sum of both sprites' values.
	 */
	public int minOverlapArea = 0;

	public int itemCode = 0;
	
	public int savedFrame =-1;

	/**
	 * Frame i starts at i*width/frameCount with width width/frameCount and the full height, e.g. a
	 * 96-wide image with 4 frames gives offsets 0, 24, 48, 72, each 24 wide. A frameCount of 0
	 * fails at frameRects[0].
	 */
	public Sprite(Image image, int frameCount) throws Exception {
		this.image = image;
		this.frameCount = frameCount;

		frameRects = new int[frameCount][4];
		for (int i = 0; i < frameCount; i++) {
			frameRects[i][0] = i * image.getWidth() / frameCount;
			frameRects[i][1] = 0;
			frameRects[i][2] = image.getWidth() / frameCount;
			frameRects[i][3] = image.getHeight();
		}

		frameWidth = frameRects[0][2];
		frameHeight = frameRects[0][3];

		frameIndex = 0;
	}

	public void draw(Graphics g) {
		if (visible) {
			// The clip shows only the current frame; the whole image is drawn shifted left by the
			// frame's offset, then the clip is reset to the full screen.
			g.setClip(x, y, frameRects[frameIndex][2], frameRects[frameIndex][3]);
			g.drawImage(image, x - frameRects[frameIndex][0], y
					- frameRects[frameIndex][1], 0);
			g.setClip(0, 0, GameScreen.DEFAULT_SCREEN_WIDTH, GameScreen.DEFAULT_SCREEN_HEIGHT);
		}
	}

	public void drawFrame(Graphics g, int mode) {
		if (visible) {
			switch (mode) {
			case MODE_ROTATE_90:
				// A 90 or 270 degree turn transposes the frame, so the clip swaps width and
				// height.
				g.setClip(x, y, frameRects[frameIndex][3], frameRects[frameIndex][2]);
				g.drawRegion(image, frameRects[frameIndex][0], frameRects[frameIndex][1], frameRects[frameIndex][2], frameRects[frameIndex][3],
						javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x, y, 0);
				g.setClip(0, 0, GameScreen.DEFAULT_SCREEN_WIDTH, GameScreen.DEFAULT_SCREEN_HEIGHT);
				break;

			case MODE_ROTATE_180:
				g.setClip(x, y, frameRects[frameIndex][2], frameRects[frameIndex][3]);
				g.drawRegion(image, frameRects[frameIndex][0], frameRects[frameIndex][1], frameRects[frameIndex][2], frameRects[frameIndex][3],
						javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
				g.setClip(0, 0, GameScreen.DEFAULT_SCREEN_WIDTH, GameScreen.DEFAULT_SCREEN_HEIGHT);
				break;

			case MODE_ROTATE_270:
				g.setClip(x, y, frameRects[frameIndex][3], frameRects[frameIndex][2]);
				g.drawRegion(image, frameRects[frameIndex][0], frameRects[frameIndex][1], frameRects[frameIndex][2], frameRects[frameIndex][3],
						javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x, y, 0);
				g.setClip(0, 0, GameScreen.DEFAULT_SCREEN_WIDTH, GameScreen.DEFAULT_SCREEN_HEIGHT);
				break;

			case 3: // horizontal reflection
				g.setClip(x, y, frameRects[frameIndex][2], frameRects[frameIndex][3]);
				g.drawRegion(image, frameRects[frameIndex][0], frameRects[frameIndex][1],
						frameRects[frameIndex][2], frameRects[frameIndex][3],
						javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
				g.setClip(0, 0, GameScreen.DEFAULT_SCREEN_WIDTH, GameScreen.DEFAULT_SCREEN_HEIGHT);
				break;
			}
		}
	}

	public void move() {
		if (visible) {
			x += dx;
			y += dy;
		}
	}

	public boolean collidesWith(Sprite sprite) {
		return collidesWith(sprite, 0);
	}

	// iType: 1 = overlap area, 0 = inset bounding boxes, otherwise radius distance
	public boolean collidesWith(Sprite sprite, int iType) {
		// Both sprites must be visible, or the result is false.
		if (visible && sprite.visible) {
			if (iType == 1) {
				int collisionWidth = 0;
				int collisionHeight = 0;

				// Width is the smaller of the two edge spans, e.g. this x=0 w=20 and other x=15
				// w=20 give 35 vs 5, so 5; a value of 0 or less means no overlap.
				if ((sprite.x + sprite.frameRects[sprite.frameIndex][2] - x) > (x
						+ frameRects[frameIndex][2] - sprite.x)) {
					collisionWidth = (x + frameRects[frameIndex][2] - sprite.x);
				} else {
					collisionWidth = (sprite.x + sprite.frameRects[sprite.frameIndex][2] - x);
				}

				if ((sprite.y + sprite.frameRects[sprite.frameIndex][3] - y) > (y
						+ frameRects[frameIndex][3] - sprite.y)) {
					collisionHeight = (y + frameRects[frameIndex][3] - sprite.y);
				} else {
					collisionHeight = (sprite.y + sprite.frameRects[sprite.frameIndex][3] - y);
				}

				if (collisionWidth > 0 && collisionHeight > 0
						&& collisionWidth * collisionHeight > (minOverlapArea + sprite.minOverlapArea)) {
					return true;
				} else {
					return false;
				}
			} else if (iType == 0) {
				// Each box starts at position plus inset and has the frame-0 size.
				return (sprite.x + sprite.insetLeft + sprite.frameWidth) > (x + insetLeft)
						&& (x + insetLeft + frameWidth) > (sprite.x + sprite.insetLeft)
						&& (sprite.y + sprite.insetTop + sprite.frameHeight) > (y + insetTop)
						&& (y + insetTop + frameHeight) > (sprite.y + sprite.insetTop);
			} else {
				// This frame's half size rounds down and the other's rounds up, e.g. widths 20 and
				// 21 give 10 and 11. Squared distances are compared, so no square root is needed.
				int dx = Math.abs(x + frameRects[frameIndex][2] / 2 - sprite.x
						- (sprite.frameRects[sprite.frameIndex][2] + 1) / 2);
				int dy = Math.abs(y + frameRects[frameIndex][3] / 2 - sprite.y
						- (sprite.frameRects[sprite.frameIndex][3] + 1) / 2);
				return (dx * dx + dy * dy) < (radius + sprite.radius) * (radius + sprite.radius);
			}
		} else {
			return false;
		}
	}

	/**
	 * Defaults to the overlap test, unlike the sprite version, which defaults to the box test.
	 */
	public boolean collidesWith(Image img, int tx, int ty) {
		return collidesWith(img, tx, ty, 1);
	}

	public boolean collidesWith(Image img, int tx, int ty, int iType) {
		if (!visible) {
			return false;
		} else if (iType == 1) {
			int collisionWidth = 0;
			int collisionHeight = 0;

			if ((tx + img.getWidth() - x) > (x + frameRects[frameIndex][2] - tx)) {
				collisionWidth = (x + frameRects[frameIndex][2] - tx);
			} else {
				collisionWidth = (tx + img.getWidth() - x);
			}

			if ((ty + img.getHeight() - y) > (y + frameRects[frameIndex][3] - ty)) {
				collisionHeight = (y + frameRects[frameIndex][3] - ty);
			} else {
				collisionHeight = (ty + img.getHeight() - y);
			}

			// Only this sprite's minOverlapArea applies, since the image has none.
			if (collisionWidth > 0 && collisionHeight > 0 && collisionWidth * collisionHeight > minOverlapArea) {
				return true;
			} else {
				return false;
			}
		} else if (iType == 0) {
			// The insets trim only this sprite's far edges here.
			return (tx + img.getWidth()) > (x) && (x + frameRects[frameIndex][2] - insetLeft) > (tx)
					&& (ty + img.getHeight()) > (y) && (y + frameRects[frameIndex][3] - insetTop) > (ty);
		} else {
			int dx = Math.abs(x + frameRects[frameIndex][2] / 2 - tx - (img.getWidth() + 1) / 2);
			int dy = Math.abs(y + frameRects[frameIndex][3] / 2 - ty - (img.getHeight() + 1) / 2);
			// Only this sprite's radius counts against the image's centre.
			return (dx * dx + dy * dy) < (radius * radius);
		}
	}
	
	
}
