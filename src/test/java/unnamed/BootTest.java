package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the MIDlet boots through the splashes, loading and title to the main menu. */
public class BootTest {
	@Test
	public void bootsToTheMainMenu() throws Exception {
		Emulator.start();
		assertTrue("language list first, with no options stored", Emulator.await(4, 20000));
		// -6 is the left soft key and -5 is fire; the language list comes only while no options
		// are stored.
		Emulator.press(-6);
		assertTrue("logo splash", Emulator.await(1, 5000));
		assertTrue("title after the splashes and the loading", Emulator.await(3, 30000));
		Emulator.press(-5);
		assertTrue("sound question", Emulator.await(6, 5000));
		Emulator.press(-6);
		assertTrue("main menu", Emulator.await(7, 30000));
	}
}
