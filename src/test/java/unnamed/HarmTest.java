package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The creature in chapter 1's area 2 (tools/levels.txt) brings on combat mode, hurts the player
 * and gives up once the player is out of reach; the healing potion heals.
 */
public class HarmTest {
	@Test
	public void aCreatureHurtsAndAPotionHeals() throws Exception {
		Actor player = Play.toChapterOneArea2();
		Play.moveTo(208, 392); // above the creature's nook, in its sight
		// playerMode 1 is combat mode; cameraMode 5 frames both actors.
		assertTrue("combat mode", Play.until(() -> Play.intField("playerMode") == 1));
		assertEquals("the camera frames player and creature", 5, Play.intField("cameraMode"));
		assertTrue("hurt", Play.until(() -> player.byteVars[2] < 125));
		// y 120 is far above the nook at y 392, out of the creature's reach.
		Play.moveTo(208, 120); // out of reach: the creature gives up
		assertTrue("combat mode ends", Play.until(() -> Play.intField("playerMode") == 0 && Play.intField("cameraMode") == 0));
		// The array is read after the potion is drunk, so the check relies on the game changing
		// this same array.
		byte[] counts = (byte[]) Emulator.field("itemCounts").get(null);
		Emulator.press(-6); // the journal
		Emulator.press(-4); // Items: magic dust, healing potion, ...
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals("the potion is drunk", 0, counts[1]);
		assertTrue("healed", Play.until(() -> player.byteVars[2] == 125));
	}
}
