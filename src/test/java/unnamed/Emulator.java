package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless emulator, in this JVM, and drives its keys. */
final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet on a 240 x 320 device with the record stores in memory. */
	static void start() {
		// With the system class loader the MIDlet's GameScreen is the test's own GameScreen.class.
		// Tests can then call and read it directly, but its statics persist between starts in this
		// JVM.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
				"unnamed.GameMIDlet", "--propertiesjad", "game.jad" });
	}

	/**
	 * Starts the MIDlet from target/classes in a class loader of its own, so each start has fresh
	 * statics, with the record stores kept as files under user.home/.microemulator (a start after
	 * the MIDlet has ended finds what the one before it stored).
	 */
	static void startWithFileStore() {
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclasspath",
				"target/classes", "unnamed.GameMIDlet", "--propertiesjad", "game.jad" });
	}

	/** Sets a GameScreen field (of the running MIDlet's copy). */
	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	/** Makes {@code dir} (emptied first) the user.home whose record store files the next start uses. */
	static File emptyHome(String dir) {
		File home = new File(dir);
		deleteAll(home);
		// Must come before startWithFileStore, which looks for the record store files under
		// user.home.
		System.setProperty("user.home", home.getAbsolutePath());
		return home;
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteAll(children[i]);
			}
		}
		// Children are deleted first because File.delete fails on a directory that is not empty.
		f.delete();
	}

	static int state() throws Exception {
		return ((Integer) field("state").get(null)).intValue();
	}

	static Field field(String name) throws Exception {
		Field f = gameClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** GameScreen as the running MIDlet loaded it (GameScreen.class with the system class loader). */
	private static Class<?> gameClass() throws ClassNotFoundException {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// With no MIDlet running, or one sharing the test's loader, the test's own class is the
		// right one.
		if (m == null || m.getClass().getClassLoader() == GameScreen.class.getClassLoader()) {
			return GameScreen.class;
		}
		return Class.forName("unnamed.GameScreen", false, m.getClass().getClassLoader());
	}

	/** Presses and releases a key, as the device sends it to the canvas. */
	static void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The pauses give the MIDlet time to take each event before the next one arrives.
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/**
	 * From a start to the main menu: picks the language when the list comes, waits out the
	 * splashes and the loading, leaves the title with fire and answers the sound question with
	 * the left soft key (sound on). False if the main menu did not come.
	 */
	static boolean toMainMenu() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// State 3 is the title. The language list (4) may or may not come first, so it is answered
		// whenever it shows.
		while (state() != 3) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (state() == 4) {
				press(-6);
			}
			Thread.sleep(100);
		}
		press(-5);
		if (!await(6, 5000)) {
			return false;
		}
		press(-6);
		return await(7, 30000);
	}

	/** Waits up to {@code millis} for GameScreen's state to become {@code wanted}. */
	static boolean await(int wanted, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A millis of 0 or less returns false without checking the state even once.
		while (System.currentTimeMillis() < end) {
			if (state() == wanted) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
