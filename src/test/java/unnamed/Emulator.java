package unnamed;

import java.lang.reflect.Field;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless emulator, in this JVM, and drives its keys. */
final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet on a 240 x 320 device with the record stores in memory. */
	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
				"unnamed.GameMIDlet", "--propertiesjad", "game.jad" });
	}

	static int state() throws Exception {
		return ((Integer) field("state").get(null)).intValue();
	}

	static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Presses and releases a key, as the device sends it to the canvas. */
	static void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Waits up to {@code millis} for GameScreen's state to become {@code wanted}. */
	static boolean await(int wanted, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (state() == wanted) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
