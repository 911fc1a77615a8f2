package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Plays the sound effects and music through javax.microedition.media. */
public final class SoundPlayer2 {

	public static SoundPlayer2 getInstance() { return null; }

	public void init(Drawable2 provider) {}

	public void setMode(int mode) {}

	public void stop() {}

	public void setLoopCount(int count) {}

	public void play(int soundId) {}

	public static void playEffect(int value) {}

	public boolean wasInterrupted() { return false; }

}
