package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extras lists the achievements; the details soft key shows an unlocked one's text, not a locked one's. */
public class ExtrasTest {
	@Test
	public void extrasShowsTheUnlockedAchievementsText() throws Exception {
		Emulator.start();
		assertTrue(Emulator.toMainMenu());
		// The lock on GameScreen keeps the frame loop out while both achievements are set, so no
		// frame sees only one of them.
		synchronized (GameScreen.class) {
			GameScreen.unlockAchievement((short) 0); // achievements 0 and 2, as the ends of chapters 1 and 3 set them
			GameScreen.unlockAchievement((short) 2);
		}
		Emulator.press(-5); // Play: New game, Extras
		Emulator.press(-2);
		Emulator.press(-5); // Extras
		assertEquals("the Extras list", 3, list());
		Emulator.press(-6); // details of achievement 0, unlocked
		assertTrue(details());
		assertEquals("Finish chapter 1, The Letter.", Emulator.field("textBuffer").get(null).toString());
		Emulator.press(-7); // back closes them
		assertFalse(details());
		Emulator.press(-2);
		Emulator.press(-6); // achievement 1 is locked: no details
		assertFalse(details());
		Emulator.press(-2);
		Emulator.press(-6);
		assertTrue(details());
		assertEquals("Finish chapter 3, The Cellar.", Emulator.field("textBuffer").get(null).toString());
		Emulator.press(-7);
		Emulator.press(-7); // back to Play
		assertEquals(1, list());
	}

	/**
	 * Reads detailsOpen only after a frame has had time to act on the last key.
	 */
	private static boolean details() throws Exception {
		Thread.sleep(200); // a frame drawn
		return ((Boolean) Emulator.field("detailsOpen").get(null)).booleanValue();
	}

	private static int list() throws Exception {
		// The top of the menu stack holds the open list's number: 3 while Extras is shown, 1 for
		// Play.
		return ((int[]) Emulator.field("menuStack").get(null))[Play.intField("stackTop")];
	}
}
