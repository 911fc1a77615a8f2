package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import org.junit.Test;

/**
 * Save and continue across two starts of the MIDlet (file record stores): chapter 1 played to its
 * checkpoint in area 1, quit, the MIDlet ended and started again, and Continue brings the game
 * back as it was saved. Then New game over the save asks first and starts clean, and Options,
 * delete save removes it.
 */
public class SaveTest {
	/**
	 * These fields are compared before and after the restart. text() prints arrays by content, so
	 * equal strings mean equal values.
	 */
	private static final String[] SAVED = { "currentChapter", "currentLevel", "itemCounts", "slotTargets", "slotStates",
			"slotScripts", "objectiveTree", "objectiveSlots", "chapterSpellMask", "equippedSpells", "disabledFlags", "enabledFlags",
			"activeEvents", "spellsCast", "spellsHit", "cacheFlags", "cacheData" };

	@Test
	public void continueAfterARestartRestoresTheSavedGame() throws Exception {
		File home = Emulator.emptyHome("target/save-home");

		Emulator.startWithFileStore();
		assertTrue(Emulator.toMainMenu());
		Emulator.press(-5); // Play: no save, so the cursor is on New game
		assertTrue(Play.newGameFromMenu());
		Play.call("adjustCounter", 2, 1); // the potion's pickup
		assertTrue(Play.until(() -> Play.objective() == 12));
		Play.moveTo(112, 560); // by marker 2: a dialog
		Play.closeDialogs();
		assertTrue(Play.until(() -> Play.objective() == 13));
		Emulator.press(-5); // a spell: one shot counted
		// Gives the spell time to finish before the player is moved.
		Thread.sleep(1500);
		Play.moveTo(112, 616); // the exit to area 1, whose script opens a dialog and saves a checkpoint
		assertTrue(Play.until(() -> Play.intField("currentLevel") == 1 && Emulator.state() == 14));
		Play.closeDialogs();
		// The snapshot is taken only once the checkpoint's dialogs are closed and play runs again.
		assertTrue(Play.until(() -> Play.objective() == 14 && Emulator.state() == 13));
		String saved = snapshot();
		// Play time at quit, which is later than the checkpoint's.
		int time = Play.intField("elapsed");
		assertTrue(Play.quitToMenu());
		assertTrue(Play.exit());

		Emulator.startWithFileStore();
		assertTrue(Emulator.toMainMenu());
		Emulator.press(-5); // Play: the cursor is on Continue
		Emulator.press(-5);
		assertTrue("Continue reaches play", Emulator.await(13, 30000));
		assertEquals(saved, snapshot());
		int restored = Play.intField("elapsed");
		// Above 3000 shows the time was restored rather than reset; below time shows it is the
		// checkpoint's and not the quit's.
		assertTrue("play time of the checkpoint: " + restored, restored > 3000 && restored < time);

		assertTrue(Play.quitToMenu());
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5); // New game over the save
		// State 8 is the question before the save is overwritten; the left soft key answers yes.
		assertTrue("asks first", Emulator.await(8, 5000));
		Emulator.press(-6);
		assertTrue(Emulator.await(10, 5000));
		// 11 is the objective a new game starts with.
		assertEquals("a clean start", 11, Play.objective());
		assertEquals("the starting potion only", 1, ((byte[]) Emulator.field("itemCounts").get(null))[2]);
		// No area snapshot is left over from the save.
		assertNull(((byte[][]) Emulator.field("cacheData").get(null))[0]);
		assertEquals(0, Play.intField("elapsed"));
		Emulator.press(-6);
		assertTrue(Emulator.await(13, 30000));
		assertTrue(Play.quitToMenu());

		Emulator.press(-2); // More Games
		Emulator.press(-2); // Options
		Emulator.press(-5);
		assertTrue(Emulator.await(16, 5000));
		// Four steps down reach delete save.
		for (int i = 0; i < 4; i++) {
			Emulator.press(-2);
		}
		Emulator.press(-5); // delete save
		assertTrue("asks first", Emulator.await(18, 5000));
		Emulator.press(-6);
		assertTrue(Emulator.await(16, 5000));
		Emulator.press(-7);
		assertTrue(Emulator.await(7, 5000));
		// savedChapter -1 means no save, so Play shows no Continue.
		assertEquals("no Continue", -1, Play.intField("savedChapter"));
		// Every suite folder is checked, so the test does not depend on the suite's name.
		File[] suites = new File(home, ".microemulator").listFiles();
		for (int i = 0; i < suites.length; i++) {
			assertFalse("HPDH_SAVE deleted", new File(suites[i], "HPDH_SAVE.rs").exists());
		}
	}

	/** The saved game: chapter, area, inventory, objectives, counters, area snapshots, player. */
	private static String snapshot() throws Exception {
		StringBuffer b = new StringBuffer();
		// Under the lock, every field is read from the same frame.
		synchronized (Play.game()) {
			for (int i = 0; i < SAVED.length; i++) {
				b.append(SAVED[i]).append('=').append(text(Emulator.field(SAVED[i]).get(null))).append(' ');
			}
			Object player = Emulator.field("player").get(null);
			String[] fields = { "x", "y", "knownSpells" };
			for (int i = 0; i < fields.length; i++) {
				// x, y and knownSpells must be public fields of the player's class.
				b.append(fields[i]).append('=').append(player.getClass().getField(fields[i]).get(player)).append(' ');
			}
		}
		return b.toString();
	}

	private static String text(Object o) {
		// null and non-arrays print through String.valueOf. Arrays recurse, so byte[][] prints
		// each inner array.
		if (o == null || !o.getClass().isArray()) {
			return String.valueOf(o);
		}
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < Array.getLength(o); i++) {
			b.append(i == 0 ? "" : ",").append(text(Array.get(o, i)));
		}
		return b.append(']').toString();
	}
}
