/*
 * Checks that options survive a restart of the MIDlet over a file record store in a freshly
 * emptied home. The first start opens on the language list, because nothing is stored yet. That
 * start turns vibration and hints off, backs out of Options, which saves them, and leaves through
 * Exit. The second start goes to the logo splash instead, and its freshly loaded statics must hold
 * the changed values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** Options set in the menu are saved to HPDH_OPTIONS and read back by the next start of the MIDlet. */
public class OptionsTest {
	@Test
	public void optionsAreKeptAcrossARestart() throws Exception {
		File home = Emulator.emptyHome("target/options-home");

		Emulator.startWithFileStore();
		assertTrue("language list first, with no options stored", Emulator.await(4, 20000));
		assertTrue(Emulator.toMainMenu());
		// The class that declares state belongs to this start; comparing it after the restart
		// shows that the second run's statics are new and not left over from this one.
		Class<?> first = Emulator.field("state").getDeclaringClass();
		Emulator.press(-2); // More Games
		Emulator.press(-2); // Options
		Emulator.press(-5);
		assertTrue("options", Emulator.await(16, 5000));
		Emulator.press(-2);
		Emulator.press(-5); // vibration off
		Emulator.press(-2);
		Emulator.press(-5); // hints off
		Emulator.press(-7); // back: saves the options
		assertTrue(Emulator.await(7, 5000));
		Emulator.press(-2); // Help
		Emulator.press(-2); // About
		Emulator.press(-2); // Exit
		Emulator.press(-5);
		assertTrue(Emulator.await(9, 5000));
		Emulator.press(-5);
		assertTrue(Emulator.await(22, 5000));
		Emulator.press(-5);
		// Gives the goodbye screen time to end the MIDlet before the next start.
		Thread.sleep(1000);

		Emulator.startWithFileStore();
		assertTrue("logo splash, the language is stored", Emulator.await(1, 20000));
		assertTrue(Emulator.toMainMenu());
		assertNotSame("a new start, with fresh statics", first, Emulator.field("state").getDeclaringClass());
		int options = ((Byte) Emulator.field("optionBits").get(null)).intValue();
		// Bit 2 of optionBits is read as the vibration setting; 0 means the press above turned it
		// off.
		assertEquals("vibration off", 0, options & 2);
		assertFalse("hints off", ((Boolean) Emulator.field("hintsOn").get(null)).booleanValue());
		assertEquals("language", 0, ((Integer) Emulator.field("languageIndex").get(null)).intValue());
	}
}
