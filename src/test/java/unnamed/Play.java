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
		// The left soft key picks the language. The waits for 3 and 6 are not checked; only
		// reaching 7 decides.
		Emulator.press(-6);
		Emulator.await(3, 30000);
		Emulator.press(-5);
		Emulator.await(6, 5000);
		Emulator.press(-6);
		if (!Emulator.await(7, 30000)) {
			return false;
		}
		Emulator.press(-5); // Play
		return newGameFromMenu();
	}

	/** From the Play list with the cursor on New game (no save): the intro, then play. */
	static boolean newGameFromMenu() throws Exception {
		// Hints off, as in Options, so that chapter 1's first hint does not stop the tests' play.
		Emulator.field("hintsOn").set(null, Boolean.FALSE);
		Emulator.press(-5); // New game
		if (!Emulator.await(10, 10000)) {
			return false;
		}
		Emulator.press(-6); // the intro's left soft key starts the first area
		return Emulator.await(13, 30000);
	}

	/** Holds a key for {@code millis}. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		// The key stays down until keyReleased, so the game sees it held for the whole time.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// The pause after the release lets the frame loop take it in before the caller reads
		// positions.
		Thread.sleep(150);
	}

	static Actor player() throws Exception {
		return (Actor) Emulator.field("player").get(null);
	}

	static int intField(String name) throws Exception {
		return ((Integer) Emulator.field(name).get(null)).intValue();
	}

	// The helpers below reach GameScreen by reflection, so they also work for a MIDlet that
	// Emulator.startWithFileStore() loaded in a class loader of its own.

	/** GameScreen as the running MIDlet loaded it; its lock keeps the frame loop out. */
	static Class<?> game() throws Exception {
		// After startWithFileStore, GameScreen.class in the test is not the running MIDlet's
		// class, so locking it would not keep the frame loop out.
		return Emulator.field("state").getDeclaringClass();
	}

	/** Calls a static GameScreen method with int arguments, between frames. */
	static void call(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		// Only a method whose parameters are all int is found; the Integer values unbox on invoke.
		java.lang.reflect.Method m = game().getDeclaredMethod(name, types);
		m.setAccessible(true);
		synchronized (game()) {
			m.invoke(null, values);
		}
	}

	/** Puts the player at x, y between frames (as walking there would). */
	static void moveTo(int x, int y) throws Exception {
		Object player = Emulator.field("player").get(null);
		synchronized (game()) {
			// x and y must be public int fields of the player's class.
			player.getClass().getField("x").setInt(player, x);
			player.getClass().getField("y").setInt(player, y);
		}
	}

	/** Objective node of slot 0 (the main objective). */
	static int objective() throws Exception {
		return ((int[]) Emulator.field("slotTargets").get(null))[0];
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 10 s for the check to hold. */
	static boolean until(Check c) throws Exception {
		// 200 checks 50 ms apart make about 10 s, plus the time the checks take.
		for (int i = 0; i < 200; i++) {
			if (c.holds()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Closes the dialogs that open, one left soft key a page. */
	static void closeDialogs() throws Exception {
		// Each page waits up to 2 s for the dialog state, so with no dialog open this returns
		// after 2 s.
		for (int i = 0; i < 6 && Emulator.await(14, 2000); i++) {
			Emulator.press(-6);
			Thread.sleep(300);
		}
	}

	/** From play: the in-game menu, Quit, yes; back in the main menu. */
	static boolean quitToMenu() throws Exception {
		Emulator.press(-7);
		// Three steps down reach Quit in the in-game menu.
		for (int i = 0; i < 3; i++) {
			Emulator.press(-2);
		}
		Emulator.press(-5);
		Emulator.press(-6);
		return Emulator.await(7, 20000);
	}

	/** From the main menu: Exit, yes, and the goodbye screen ends the MIDlet. */
	static boolean exit() throws Exception {
		// Assumes the cursor is on the first row.
		Emulator.press(-1); // wraps to Exit
		Emulator.press(-5);
		Emulator.press(-5);
		boolean bye = Emulator.await(22, 5000);
		Emulator.press(-5);
		Thread.sleep(1000);
		return bye;
	}

	/** New game, then chapter 1's area 2 (link id 2, marker 1) as its exits open it. */
	static Actor toChapterOneArea2() throws Exception {
		if (!startNewGame()) {
			return null;
		}
		java.lang.reflect.Method open = game().getDeclaredMethod("enterArea", int.class, boolean.class);
		open.setAccessible(true);
		synchronized (game()) {
			int[] args = (int[]) Emulator.field("arrivalIds").get(null);
			// Arrival at marker 1, as the area's exits set it.
			args[0] = args[1] = args[2] = 1;
			open.invoke(null, 2, true);
		}
		// The result is not checked; callers find out from what follows.
		until(() -> intField("currentLevel") == 2 && Emulator.state() == 13);
		Thread.sleep(500);
		return player();
	}
}
