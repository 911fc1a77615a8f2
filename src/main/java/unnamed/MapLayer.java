package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sprite sheet: frames and animations loaded from a resource, drawn with anchors. */
public final class MapLayer {
	public int flags;
	public static int[] bounds;
	public short[] animationFrames;
	public byte[] frameIndices;

	public MapLayer(int def) {
	}

	public static void setGraphics(Graphics g) {}

	public void load(String path) {}

	public void load(ByteReader in) {}

	public void load(int resId) {}

	public void unload() {}

	public void drawFrame(int frame, int x, int y, int anchor) {}

	public void drawAnimated(int anim, int x, int y, int anchor) {}

	public void drawAnimation(int anim, int frame, int x, int y, int anchor) {}

	public int frameCount(int anim) { return 0; }

	public int getFrameHeight(int frame) { return 0; }

	public int frameIndex(int anim, int frame) { return 0; }

	public int[] anchor(int frameIndex, int x, int y) { return null; }

	public void computeBounds(int frameIndex, int x, int y, int transform) {}

	public void setMode(int mode) {}

	public void setParameter(int value) {}

}
