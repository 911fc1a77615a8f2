package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The script interpreter (GameScreen.network): runs the script resources and calls back GameScreen. */
public final class Renderer {

	public Renderer() {
	}

	public void init(Object host) {}

	public void stop() {}

	public void reset() {}

	public void sync() {}

	public void update() {}

	public void call(int function, int[] args, int argc) {}

	public void run(byte[] script) {}

	public void load(int resId) {}

	public void free(int resId) {}

	public void clear() {}

	public void flush() {}

	public void compact() {}

	public int readInt() { return 0; }

	public void writeInt(int value) {}

}
