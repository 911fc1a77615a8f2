package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Brewing in the journal's Brewing tab, with the items a new game starts with (initItemCounts). */
public class BrewTest {
	@Test
	public void aRecipeWithItsIngredientsBrews() throws Exception {
		assertTrue("in play", Play.startNewGame());
		// This is the live array, so the later asserts see the brew's changes without reading the
		// field again.
		byte[] counts = (byte[]) Emulator.field("itemCounts").get(null);
		assertEquals("a new game's snail shells", 2, counts[12]);
		Emulator.press(-6); // the journal
		Emulator.press(-4);
		Emulator.press(-4); // the Brewing tab
		assertEquals(2, Play.intField("activeTab"));
		Emulator.press(-2); // Strength potion: a snail shell and silver dust
		// Gives the game time to recompute canBrew for the selected recipe.
		Thread.sleep(200);
		assertFalse("ingredients missing", Emulator.field("canBrew").getBoolean(null));
		Emulator.press(-5);
		assertEquals("nothing brewed", 1, counts[2]);

		// Supplies the missing silver dust the way its pickup would.
		Play.call("adjustCounter", 6, 1); // the silver dust's pickup
		Thread.sleep(200);
		Emulator.press(-5);
		assertEquals("the snail shell taken", 1, counts[12]);
		assertEquals("the silver dust taken", 0, counts[6]);
		assertEquals("a strength potion more", 2, counts[2]);
		assertTrue("the side panel", Play.intField("brewCountdown") > 0);
	}
}
