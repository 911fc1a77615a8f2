package unnamed;

import org.microemu.MIDletBridge;

/** Starts a new game in the emulator, as a player does, and holds keys down. */
final class Play {
	private Play() {
	}

	/** Boot, main menu, Play, New game, the chapter intro, and on to play (state 13). */
	static boolean startNewGame() throws Exception {
		Emulator.start();
		if (!Emulator.await(4, 20000)) {
			return false;
		}
		Emulator.press(-6);
		Emulator.await(3, 30000);
		Emulator.press(-5);
		Emulator.await(6, 5000);
		Emulator.press(-6);
		if (!Emulator.await(7, 30000)) {
			return false;
		}
		Emulator.press(-5); // Play
		Emulator.press(-5); // New game
		if (!Emulator.await(10, 10000)) {
			return false;
		}
		Emulator.press(-6); // the intro's left soft key starts the first area
		return Emulator.await(13, 30000);
	}

	/** Holds a key for {@code millis}. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	static Actor player() throws Exception {
		return (Actor) Emulator.field("player").get(null);
	}

	static int intField(String name) throws Exception {
		return ((Integer) Emulator.field(name).get(null)).intValue();
	}
}
