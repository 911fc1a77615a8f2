package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With hints on, a hint the chapter enables (script command 49) opens in play. */
public class HintTest {
	@Test
	public void anEnabledHintShowsInPlay() throws Exception {
		assertTrue("in play", Play.startNewGame());
		// Chapter 1's entry script enables hint 65536 (text 341); it shows once hints are on.
		assertEquals("enabled by the chapter's script", 65536, Play.intField("enabledFlags") & 65536);
		Emulator.field("hintsOn").set(null, Boolean.TRUE);
		// State 14 is the dialog the hint opens.
		assertTrue("the hint's dialog", Emulator.await(14, 3000));
		assertEquals("the dialog mode", 2, Play.intField("activeModes") & 2);
		assertEquals("the hint is running", 65536, Play.intField("activeEvents"));
	}
}
