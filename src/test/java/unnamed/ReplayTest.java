package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/**
 * Chapters lists the unlocked chapters and skips the locked ones; a replay keeps its saves in
 * RAM (accessMemorySave) and leaves the story save in HPDH_SAVE as it was, and Continue still finds it.
 */
public class ReplayTest {
	@Test
	public void aReplayLeavesTheStorySaveAsItWas() throws Exception {
		File home = Emulator.emptyHome("target/replay-home");
		Emulator.startWithFileStore();
		assertTrue(Emulator.toMainMenu());
		Emulator.press(-5);
		assertTrue(Play.newGameFromMenu()); // the story save: chapter 1, area 0
		synchronized (Play.game()) {
			// 5 is binary 101: bits 0 and 2 for chapters 1 and 3.
			Emulator.field("unlockedChapters").setInt(null, 5); // chapters 1 and 3 done, as their ends set it
		}
		assertTrue(Play.quitToMenu());
		// The emulator's file record store for HPDH_SAVE, under the emptied home.
		File save = new File(home, ".microemulator/suite-null/HPDH_SAVE.rs");
		// Kept to show later that the replay did not write the story save.
		byte[] story = Files.readAllBytes(save.toPath());

		Emulator.press(-5); // Play: Continue, New game, Chapters, Extras
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-5); // Chapters
		Emulator.press(-2);
		// One step down from chapter 1 skips the locked chapter 2.
		assertEquals("chapter 2 is locked and skipped", 2, cursor());
		Emulator.press(-1);
		assertEquals(0, cursor());
		Emulator.press(-5); // replay chapter 1
		assertTrue(Emulator.await(10, 5000));
		Emulator.press(-6);
		assertTrue(Emulator.await(13, 30000));
		assertEquals("replay mode", 1, Play.intField("playMode"));
		// Counts the potion's pickup, which finishes objective 11.
		Play.call("adjustCounter", 2, 1);
		assertTrue(Play.until(() -> Play.objective() == 12));
		Play.moveTo(112, 560);
		Play.closeDialogs();
		assertTrue(Play.until(() -> Play.objective() == 13));
		Play.moveTo(112, 616); // to area 1: a save at its setup and a checkpoint, both in RAM
		assertTrue(Play.until(() -> Play.intField("currentLevel") == 1 && Emulator.state() == 14));
		Play.closeDialogs();
		assertTrue(Play.until(() -> Play.objective() == 14));
		byte[] snapshot = (byte[]) Emulator.field("saveBuffer").get(null);
		byte[][] links = (byte[][]) Emulator.field("chapterAreas").get(null);
		// The snapshot's first byte is the area, compared with chapter 1's entry for area 1.
		assertEquals("the RAM snapshot holds area 1", links[0][3], snapshot[0]);
		assertArrayEquals("HPDH_SAVE as it was", story, Files.readAllBytes(save.toPath()));
		assertEquals("still unlocked", 5, Play.intField("unlockedChapters"));

		assertTrue(Play.quitToMenu());
		Emulator.press(-5);
		assertEquals("Continue is still there", 0, cursor());
		Emulator.press(-5);
		assertTrue(Emulator.await(13, 30000));
		assertEquals("the story", 0, Play.intField("playMode"));
		assertEquals("in area 0", 0, Play.intField("currentLevel"));
		// The replay's pickup raised the count to 2; the story save still holds 1.
		assertEquals("the story's potion, without the replay's", 1, ((byte[]) Emulator.field("itemCounts").get(null))[2]);
	}

	private static int cursor() throws Exception {
		int[] cursors = (int[]) Emulator.field("menuItemIndex").get(null);
		return cursors[Play.intField("stackTop")];
	}
}
