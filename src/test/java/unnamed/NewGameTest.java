package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game reaches play, and the player walks until a wall stops it. */
public class NewGameTest {
	@Test
	public void newGameReachesPlayAndAWallStopsThePlayer() throws Exception {
		assertTrue("main menu, New game and the intro lead to play", Play.startNewGame());
		Actor player = Play.player();
		assertEquals("the first area", 0, Play.intField("currentLevel"));
		int y = player.y;
		// The player starts at x 112 in a room whose left wall ends at x 32; the feet reach 4 px
		// to each side and a step is 3 px, so they stop within a step of the wall.
		Play.hold(-3, 3000);
		int x = player.x;
		assertTrue("stopped at the wall, at x " + x, x - 4 >= 32 && x - 4 < 35);
		Play.hold(-3, 500);
		assertEquals("no further", x, player.x);
		assertEquals("walked straight", y, player.y);
		assertEquals("still in play", 13, Emulator.state());
	}
}
