package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking onto an exit loads the area it leads to and puts the player on its arrival marker. */
public class ExitTest {
	@Test
	public void anExitChangesArea() throws Exception {
		assertTrue("in play", Play.startNewGame());
		// The first area's exit is the gate in the bottom wall, straight below the player.
		long end = System.currentTimeMillis() + 40000;
		while (Play.intField("currentLevel") == 0 && System.currentTimeMillis() < end) {
			if (Emulator.state() == 14) {
				Emulator.press(-6); // a dialog on the way: go on
			} else {
				// Holds down (-2) for a second at a time; a dialog that opens on the way is
				// answered instead.
				Play.hold(-2, 1000);
			}
		}
		assertEquals("the second area", 1, Play.intField("currentLevel"));
		Emulator.await(13, 10000);
		Actor player = Play.player();
		// the exit names marker 1 of the second area, at tile (6, 1)
		assertEquals(6 * 32 + 16, player.x);
		assertEquals(1 * 32 + 24, player.y);
	}
}
