package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pull spell brings a pickup to the player and adds it to the inventory; a spell turns the
 * player the way its target lies.
 */
public class PullTest {
	@Test
	public void pullingAPickupRaisesItsCount() throws Exception {
		assertTrue("in play", Play.startNewGame());
		byte[] counts = (byte[]) Emulator.field("itemCounts").get(null);
		// The player starts facing the strength potion (item 2), two tiles to the right.
		Actor target = null;
		// The game may take a few frames to pick a target, so this waits up to 2 s.
		for (int i = 0; i < 40 && target == null; i++) {
			Thread.sleep(50);
			target = (Actor) Emulator.field("target").get(null);
		}
		assertTrue("the potion is the target", target != null && target.type == 19);
		assertEquals("the one a new game starts with", 1, counts[2]);
		Emulator.press(-5);
		long end = System.currentTimeMillis() + 5000;
		// Read without the lock; the loop ends on the first change or after 5 s.
		while (counts[2] == 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("one strength potion more", 2, counts[2]);
		assertTrue("the potion is gone from the area", Emulator.field("target").get(null) != target);

		Actor player = Play.player();
		synchronized (GameScreen.class) {
			// The horizontal offset, 100 against 20, decides the facing; byteVars[0] is 1 for
			// right and 3 for left.
			player.faceTowards(player.x + 100, player.y + 20); // as a spell turns the player to its target
			assertEquals("a point to the right and a little lower: facing right", 1, player.byteVars[0]);
			player.faceTowards(player.x - 100, player.y + 20);
			assertEquals("to the left and a little lower: facing left", 3, player.byteVars[0]);
		}
	}
}
