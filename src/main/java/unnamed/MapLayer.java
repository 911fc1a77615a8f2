package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one image cut into frames, plus animations that are lists of frame ids.
 *
 * Each frame has a source rectangle in the image, the offset of its top-left corner from the point
 * it is drawn at (its hot spot), and one extra anchor point (also relative to the draw point) that
 * callers ask for with anchor(). The last argument of the draw calls is a transform, not an lcdui
 * anchor: bit 0 mirrors left-right, bit 1 mirrors top-bottom, bit 2 then turns the frame 90
 * degrees clockwise, all about the draw point. Higher bits are ignored.
 *
 * Sheet resource (big-endian): u16 frame count, per frame u16 x, y, w, h in the image, s16 hot spot
 * offset dx, dy, s16 anchor point ax, ay; u16 animation count, per animation u8 length and that
 * many u8 frame ids; the rest is the PNG image. See tools/gen_sheets.py.
 */
public final class MapLayer {
	/** Bits of flags: the sheet is loaded (0x1000), markRequiredSheets wants it loaded (0x800). */
	public static final int LOADED = 0x1000, REQUIRED = 0x800;

	/** The definition bits given to the constructor, plus LOADED and REQUIRED. */
	public int flags;
	/** left, top, right, bottom (right and bottom exclusive) of the last computeBounds call. */
	public static int[] bounds = new int[4];
	/** Start of each animation in frameIndices; one more entry than animations, the last is the end. */
	public short[] animationFrames;
	/** The frame ids of all animations one after another (read with & 0xFF). */
	public byte[] frameIndices;

	/** Maps the transform bits (mirror x, mirror y, turn) to the MIDP Sprite transform constants. */
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
			Sprite.TRANS_ROT270 };
	/**
	 * Shared by every sheet; setGraphics must run before the draw calls, which draw nothing while
	 * it is null.
	 */
	private static Graphics graphics;

	private Image image;
	/** 8 values per frame: x, y, w, h, dx, dy, ax, ay. */
	private short[] frames;
	private int frameCount;
	private int mode;
	private int parameter;

	public MapLayer(int def) {
		flags = def;
	}

	/** Sets the target of the draw calls that follow. */
	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	/** Loads a plain image: the whole image is frame 0 with its hot spot at the centre. */
	public void load(String path) {
		unload();
		try {
			Image img = Image.createImage(path);
			int w = img.getWidth(), h = img.getHeight();
			image = img;
			// The hot spot is the centre rounded down: a 31 by 20 image gets offsets -15, -10.
			frames = new short[] { 0, 0, (short) w, (short) h, (short) -(w / 2), (short) -(h / 2), 0, 0 };
			frameCount = 1;
			animationFrames = new short[] { 0, 1 };
			frameIndices = new byte[1];
			flags |= LOADED;
		} catch (java.io.IOException e) {
			unload();
		} catch (RuntimeException e) {
			unload();
		}
	}

	/**
	 * Loads a sheet resource from the reader's position to its end. Bad or missing data leaves the
	 * sheet empty (it then draws nothing); only an OutOfMemoryError gets out.
	 */
	public void load(ByteReader in) {
		unload();
		try {
			// The size checks keep a missing or cut resource from allocating big tables.
			if (in.available() < 4) {
				return;
			}
			int count = in.readShort() & 0xFFFF;
			// Each frame takes 16 bytes (8 u16) and the animation count 2 more: 10 frames need 162
			// bytes left.
			if (count * 16 + 2 > in.available()) {
				return;
			}
			short[] f = new short[count * 8];
			for (int i = 0; i < f.length; i++) {
				f[i] = in.readShort();
			}
			int anims = in.readShort() & 0xFFFF;
			// Each animation takes at least its length byte, so more animations than bytes left
			// means cut data.
			if (anims > in.available()) {
				return;
			}
			short[] starts = new short[anims + 1];
			byte[] ids = new byte[16];
			int total = 0;
			for (int a = 0; a < anims; a++) {
				starts[a] = (short) total;
				// On cut data read() returns -1, which reads here as a length of 255.
				int n = in.read() & 0xFF;
				if (total + n > ids.length) {
					// Grows to at least total + n, so one long animation fits in a single step.
					byte[] bigger = new byte[Math.max(ids.length * 2, total + n)];
					System.arraycopy(ids, 0, bigger, 0, total);
					ids = bigger;
				}
				for (int k = 0; k < n; k++) {
					ids[total++] = (byte) in.read();
				}
			}
			starts[anims] = (short) total;
			byte[] png = ResourceUtil.readFully(in, in.available(), null);
			Image img = Image.createImage(png, 0, png.length);
			// Frames reaching outside the image are cut to it, so drawRegion never refuses them.
			int iw = img.getWidth(), ih = img.getHeight();
			for (int i = 0; i < f.length; i += 8) {
				// Clamp example: x 120, w 20 in a 128-pixel image keeps x 120 and cuts w to 8.
				int x = Math.min(Math.max(f[i], 0), iw), y = Math.min(Math.max(f[i + 1], 0), ih);
				f[i] = (short) x;
				f[i + 1] = (short) y;
				f[i + 2] = (short) Math.min(Math.max(f[i + 2], 0), iw - x);
				f[i + 3] = (short) Math.min(Math.max(f[i + 3], 0), ih - y);
			}
			byte[] flat = new byte[total];
			System.arraycopy(ids, 0, flat, 0, total);
			// The fields are set only after everything parsed, so a failure leaves the sheet
			// unloaded, never half filled.
			image = img;
			frames = f;
			frameCount = count;
			animationFrames = starts;
			frameIndices = flat;
			flags |= LOADED;
		} catch (RuntimeException e) {
			unload();
		}
	}

	/** Loads the sheet resource {@code resId} (the jar file /res/resId). */
	public void load(int resId) {
		load(new ByteReader(resId));
	}

	/** Drops the image and the tables; the definition bits and REQUIRED stay. */
	public void unload() {
		image = null;
		frames = null;
		frameCount = 0;
		animationFrames = null;
		frameIndices = null;
		flags &= ~LOADED;
	}

	/** Draws frame {@code frame} at x, y; a frame id outside the sheet draws nothing. */
	public void drawFrame(int frame, int x, int y, int transform) {
		Graphics g = graphics;
		// An empty animation arrives here as frame 0 (frameIndex gives 0), so it draws frame 0.
		if (g == null || image == null || frame < 0 || frame >= frameCount) {
			return;
		}
		int i = frame << 3;
		int w = frames[i + 2], h = frames[i + 3];
		// Frames cut to nothing by the load-time clamp are skipped.
		if (w <= 0 || h <= 0) {
			return;
		}
		// place leaves the transformed rectangle in bounds; its top-left is where drawRegion puts
		// the turned region, and it overwrites any earlier computeBounds result.
		place(frame, x, y, transform);
		g.drawRegion(image, frames[i], frames[i + 1], w, h, TRANSFORMS[transform & 7],
				bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the first frame of animation {@code anim} (a still of it). */
	public void drawFirstFrame(int anim, int x, int y, int transform) {
		drawAnimation(anim, 0, x, y, transform);
	}

	/**
	 * Draws frame number {@code frame} of animation {@code anim}; the caller's counter picks the
	 * frame and is taken modulo the animation's length.
	 */
	public void drawAnimation(int anim, int frame, int x, int y, int transform) {
		if (animationFrames == null || anim < 0 || anim >= animationFrames.length - 1) {
			return;
		}
		drawFrame(frameIndex(anim, frame), x, y, transform);
	}

	/** The length of animation {@code anim}; never 0, so callers can use it as a modulus. */
	public int animationLength(int anim) {
		if (animationFrames == null || anim < 0 || anim >= animationFrames.length - 1) {
			return 1;
		}
		return Math.max(1, animationFrames[anim + 1] - animationFrames[anim]);
	}

	/** The height of frame {@code frame}, 0 for a frame outside the sheet. */
	public int getFrameHeight(int frame) {
		if (frame < 0 || frame >= frameCount) {
			return 0;
		}
		return frames[(frame << 3) + 3];
	}

	/**
	 * The frame id shown at step {@code frame} of animation {@code anim} (step modulo the length);
	 * 0 when the animation does not exist.
	 */
	public int frameIndex(int anim, int frame) {
		if (animationFrames == null || anim < 0 || anim >= animationFrames.length - 1) {
			return 0;
		}
		int start = animationFrames[anim];
		int length = animationFrames[anim + 1] - start;
		if (length <= 0) {
			return 0;
		}
		// Java's % keeps the sign of the step, so a negative step is moved up: step -1 of 4 frames
		// gives 3.
		frame %= length;
		if (frame < 0) {
			frame += length;
		}
		// Ids are stored as signed bytes; the mask turns -56 back into 200.
		return frameIndices[start + frame] & 0xFF;
	}

	/**
	 * The anchor point of frame {@code frameIndex} drawn at x, y, as {x, y} (untransformed). A
	 * frame outside the sheet gives x, y.
	 */
	public int[] anchor(int frameIndex, int x, int y) {
		if (frameIndex >= 0 && frameIndex < frameCount) {
			int i = frameIndex << 3;
			return new int[] { x + frames[i + 6], y + frames[i + 7] };
		}
		return new int[] { x, y };
	}

	/**
	 * Writes into {@link #bounds} the screen rectangle frame {@code frameIndex} covers when drawn
	 * at x, y with {@code transform}: left, top, right, bottom. A frame outside the sheet gives an
	 * empty rectangle at x, y.
	 */
	public void computeBounds(int frameIndex, int x, int y, int transform) {
		if (frameIndex < 0 || frameIndex >= frameCount) {
			int[] b = bounds;
			b[0] = b[2] = x;
			b[1] = b[3] = y;
			return;
		}
		place(frameIndex, x, y, transform);
	}

	/** Fills bounds with the rectangle of a frame known to exist. */
	private void place(int frame, int x, int y, int transform) {
		int i = frame << 3;
		int left = frames[i + 4], top = frames[i + 5];
		int right = left + frames[i + 2], bottom = top + frames[i + 3];
		int t;
		// A left-right mirror swaps and negates the edges: offsets -4..12 become -12..4.
		if ((transform & 1) != 0) {
			t = left;
			left = -right;
			right = -t;
		}
		if ((transform & 2) != 0) {
			t = top;
			top = -bottom;
			bottom = -t;
		}
		// Turn example (mirrors already applied): left -2, top -10, right 6, bottom 0 becomes left
		// 0, top -2, right 10, bottom 6.
		if ((transform & 4) != 0) {
			// A quarter turn clockwise about the draw point: (dx, dy) becomes (-dy, dx).
			t = left;
			left = -bottom;
			bottom = right;
			right = -top;
			top = t;
		}
		// bounds is static: every sheet's draw or computeBounds overwrites it, so read it before
		// the next call.
		int[] b = bounds;
		b[0] = x + left;
		b[1] = y + top;
		b[2] = x + right;
		b[3] = y + bottom;
	}

	/** Kept for the callers (6 for the title background, 128 for the logo); drawing ignores it. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Kept for the callers (74 for the soft-key sheet); drawing ignores it. */
	public void setParameter(int value) {
		parameter = value;
	}

}
