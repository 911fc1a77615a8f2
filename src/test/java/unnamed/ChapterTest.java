package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Chapter 1 played through its objectives (tools/quests.txt) the way the game runs them: the
 * entry script, an item objective with its banner, a trigger script with a paged dialog, the
 * guide, an exit, a checkpoint, and the last objective's end of chapter, results and chapter 2.
 * Pickups and walking are done the way the actors do them (adjustCounter, the player's x and y).
 */
public class ChapterTest {
	@Test
	public void chapterOnePlaysThrough() throws Exception {
		assertTrue("new game reaches play", Play.startNewGame());
		assertEquals("the entry script made objective 11 the main one", 11, Play.objective());
		assertEquals("its line in the HUD", 5, ((short[]) get("objectiveSlots"))[1]);
		assertEquals("the guide aims at the potion", 176, Play.intField("aimX"));
		assertEquals(88, Play.intField("aimY"));
		assertNotNull("and routes the player there", get("route"));

		// An unknown text id must still open a dialog and close again, not fail.
		Play.call("openMessage", 9999, Integer.MIN_VALUE); // a dialog of a text id with no text
		assertTrue("the empty dialog opens", Play.until(() -> Emulator.state() == 14));
		Emulator.press(-6);
		assertTrue("and closes", Play.until(() -> Emulator.state() == 13));
		Play.call("openDialogWithCode", 362, 0, Integer.MIN_VALUE, 1, 0); // an info list (5 pages) with cancel
		assertTrue(Play.until(() -> Emulator.state() == 14 && Play.intField("dialogKind") == 0));
		Emulator.press(-6);
		// Each left soft key press moves the info list one page on; the right one moves it back.
		assertEquals("the left soft key pages on", 1, Play.intField("infoPageOffset"));
		Emulator.press(-7);
		assertEquals("the right one pages back", 0, Play.intField("infoPageOffset"));
		assertEquals("the list stays open", 14, Emulator.state());
		Play.closeDialogs();

		// Held on GameScreen's class lock, the lock its static synchronized methods share, while
		// the game runs.
		synchronized (GameScreen.class) {
			// Direct calls reach the running game because start() loads the MIDlet with the system
			// class loader.
			GameScreen.adjustCounter(2, 1); // as the potion's pickup does
		}
		assertEquals("banner", "Strength potion 1 / 1", String.valueOf(get("bannerText")));
		assertTrue("objective 11 completes, 12 follows", Play.until(() -> Play.objective() == 12));

		// Marker 2's position; the player's x and y are set directly, not walked.
		Play.moveTo(112, 560); // by marker 2: the watcher started by objective 12 opens the dialog
		assertTrue("a dialog opens", Play.until(() -> Emulator.state() == 14 && Play.intField("dialogKind") == 1));
		assertEquals("the friend speaks", 147, Play.intField("speakerNameId"));
		Play.closeDialogs();
		assertTrue("12 done, 13 next", Play.until(() -> Play.objective() == 13));
		assertEquals("the guide aims at the exit to the hall", 112, Play.intField("aimX"));
		assertEquals(624, Play.intField("aimY"));

		Play.moveTo(112, 616); // onto the exit
		assertTrue("area 1", Play.until(() -> Play.intField("currentLevel") == 1 && Emulator.state() == 14));
		Play.closeDialogs(); // the area's trigger (node 13) ran its script: a dialog, then a checkpoint
		assertTrue("13 done, 14 next", Play.until(() -> Play.objective() == 14));
		// cacheFlags[1] marks area 1 as saved by the checkpoint.
		assertEquals("the checkpoint saved area 1", 1, ((byte[]) get("cacheFlags"))[1]);

		synchronized (GameScreen.class) {
			GameScreen.adjustCounter(13, 2); // the pickup of 2 dragon scales
		}
		assertEquals("Dragon scale 2 / 2", String.valueOf(get("bannerText")));
		assertTrue("the closing dialog", Play.until(() -> Emulator.state() == 14 && Play.intField("dialogKind") == 1));
		assertEquals("it has two pages", 2, Play.intField("chunkCount"));
		Emulator.press(-6);
		assertEquals("it pages", 1, Play.intField("chunkIndex"));
		Emulator.press(-6);
		// Bit 10 of activeModes is set while the results show.
		assertTrue("results", Play.until(() -> (Play.intField("activeModes") & 1 << 10) != 0));
		assertEquals("chapter 1 done: chapter 2 unlocked", 1, Play.intField("unlockedChapters") & 1);
		assertEquals("achievement 0", 1, Play.intField("achievementBits") & 1);
		// Gives the results time before fire leaves them.
		Thread.sleep(500);
		Emulator.press(-5);
		assertTrue("chapter 2's intro", Emulator.await(10, 5000));
		assertEquals(1, Play.intField("currentChapter"));
		assertEquals("chapter 2's first objective", 11, Play.objective());
		// objectiveSlots[1] holds the main objective's HUD line: 5 in chapter 1, 44 in chapter 2.
		assertEquals(44, ((short[]) get("objectiveSlots"))[1]);
	}

	private static Object get(String name) throws Exception {
		return Emulator.field(name).get(null);
	}
}
