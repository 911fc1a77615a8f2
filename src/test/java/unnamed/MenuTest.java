/*
 * Runs the main menu's jobs in one shared MIDlet start that the class setup reaches once, so every
 * test begins where the one before it left the menu, with no save. Tests run in name order; the z_
 * prefix keeps Exit last, because it ends the MIDlet that the other tests need. The helpers read
 * the game's static fields by reflection. cursor() takes the selected row of the list on top of
 * the menu stack, and select() presses down until that row is the main menu's row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs, one MIDlet start for all (no save exists): the lists, Help, About, More
 * Games, pause and resume from the host, and last Exit, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		// A single start for the whole class; a start per test would reset the shared menu state
		// that the later tests rely on.
		Emulator.start();
		assertTrue(Emulator.toMainMenu());
	}

	private static int get(String name) throws Exception {
		return ((Integer) Emulator.field(name).get(null)).intValue();
	}

	private static int cursor() throws Exception {
		// menuItemIndex holds one cursor per stacked list, so it is indexed by stackTop to read
		// the list that is showing.
		return ((int[]) Emulator.field("menuItemIndex").get(null))[get("stackTop")];
	}

	/** Moves the main menu's cursor down to {@code row}. */
	private static void select(int row) throws Exception {
		// At most 8 presses. With 6 rows, any reachable row comes up within 5 presses, and a row
		// that is never reached ends the loop so that the assertion below fails instead of
		// hanging.
		for (int i = 0; i < 8 && cursor() != row; i++) {
			Emulator.press(-2);
		}
		assertEquals(row, cursor());
	}

	@Test
	public void a_listsSkipUnavailableRowsAndScroll() throws Exception {
		select(0);
		Emulator.press(-1); // wraps up to Exit, row 5 of 6: the list scrolls by one
		assertEquals(5, cursor());
		assertEquals(1, get("scrollOffset"));
		Emulator.press(-2);
		assertEquals(0, cursor());
		assertEquals(0, get("scrollOffset"));
		Emulator.press(-5); // Play: Continue 0, New game 1, Chapters 2, Extras 3
		assertEquals(1, get("stackTop"));
		// With no save, the Play list opens on row 1, not on Continue at row 0.
		assertEquals("no save: the cursor starts on New game", 1, cursor());
		Emulator.press(-1);
		assertEquals("Continue is skipped, no save", 3, cursor());
		Emulator.press(-2);
		assertEquals(1, cursor());
		Emulator.press(-2);
		// Down from New game at row 1 lands on Extras at row 3, which shows that Chapters at row 2
		// is skipped as well as Continue.
		assertEquals("Chapters is skipped, none unlocked", 3, cursor());
		Emulator.press(-7); // back
		assertEquals(0, get("stackTop"));
		assertEquals(7, Emulator.state());
	}

	@Test
	public void b_helpPagesItsTextAndReturns() throws Exception {
		select(3);
		Emulator.press(-5);
		assertTrue(Emulator.await(20, 3000));
		assertEquals(1, get("scrollTop"));
		Emulator.press(-2);
		assertTrue("next page", get("scrollTop") > 1);
		Emulator.press(-1);
		assertEquals(1, get("scrollTop"));
		Emulator.press(-7);
		assertTrue(Emulator.await(7, 3000));
	}

	@Test
	public void c_aboutShowsTheVersionFromTheDescriptor() throws Exception {
		select(4);
		Emulator.press(-5);
		assertTrue(Emulator.await(24, 3000));
		assertTrue(Emulator.field("scrollContent").get(null).toString().indexOf("Version 1.0.0") >= 0);
		Emulator.press(-7);
		assertTrue(Emulator.await(7, 3000));
	}

	@Test
	public void d_moreGamesTakesTheKeysAndClosesBackToTheMenu() throws Exception {
		select(1); // shown: the jar holds /moregames
		Emulator.press(-5);
		assertTrue(Emulator.await(19, 3000));
		// The key goes to the overlay, so the state stays 19 and the main menu's cursor stays on
		// row 1.
		Emulator.press(-2); // goes to the overlay, which stays open
		Thread.sleep(300);
		assertEquals(19, Emulator.state());
		assertEquals(1, cursor());
		Emulator.press(-6);
		assertTrue(Emulator.await(7, 3000));
	}

	@Test
	public void e_pauseAndResumeFromTheHostRestartTheMenuMusic() throws Exception {
		// lastSoundTime is read only after this wait, so a play started by the resume below gives
		// a strictly later time.
		Thread.sleep(1600); // past the 1.5 s between two plays
		long played = ((Long) Emulator.field("lastSoundTime").get(null)).longValue();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		assertTrue(((Boolean) Emulator.field("paused").get(null)).booleanValue());
		host.startApp();
		assertFalse(((Boolean) Emulator.field("paused").get(null)).booleanValue());
		assertTrue("the menu music was started again",
				((Long) Emulator.field("lastSoundTime").get(null)).longValue() > played);
		assertEquals(7, Emulator.state());
	}

	@Test
	public void z_exitAsksSaysGoodbyeAndEndsTheMIDlet() throws Exception {
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		select(5);
		Emulator.press(-5);
		assertTrue("the question", Emulator.await(9, 3000));
		Emulator.press(-5);
		assertTrue("goodbye", Emulator.await(22, 3000));
		long end = System.currentTimeMillis() + 8000;
		// Polls every 100 ms for up to 8 s until the emulator's current MIDlet is no longer a
		// GameMIDlet.
		while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse("the emulator has ended the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
