package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game reaches play, the player walks until a wall stops it, and removed actors are let go. */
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
		// x - 4 is the feet's left edge, so x must end between 36 and 38.
		assertTrue("stopped at the wall, at x " + x, x - 4 >= 32 && x - 4 < 35);
		Play.hold(-3, 500);
		assertEquals("no further", x, player.x);
		assertEquals("walked straight", y, player.y);
		assertEquals("still in play", 13, Emulator.state());

		// The lock keeps the frame loop out while actors are added and removed.
		synchronized (GameScreen.class) {
			Actor lead = GameScreen.obtainSprite(9);
			Actor follower = GameScreen.obtainSprite(9);
			GameScreen.registerSprite(lead);
			GameScreen.registerSprite(follower); // the last actor, moved into the lead's slot below
			follower.follow(lead);
			GameScreen.removeSprite(lead);
			assertNull("a follower lets go of a removed actor", follower.linkedActor);
			// Removing the follower as well takes both test actors out of the area.
			GameScreen.removeSprite(follower);
		}
	}
}
