package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** The aim spell always ends: when its target is gone, and when the aim drifts off at the start. */
public class AimSpellTest {
	private static int get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void theSpellEndsWhenItsTargetIsGone() throws Exception {
		Actor player = new Actor(0);
		player.setAction(6);
		GameScreen.player = player;
		// With no target, one update must take the player from action 6 to 7.
		GameScreen.target = null;
		GameScreen.updateAimSpell();
		assertEquals("the player leaves the spell", 7, player.action);
	}

	@Test
	public void aMissBeforeAnyHitFails() throws Exception {
		Actor player = new Actor(0);
		player.setAction(6);
		Actor thing = new Actor(2);
		thing.x = 100;
		thing.y = 100;
		thing.recordParams[3] = 40; // goal
		thing.recordParams[4] = 60; // drift
		player.attrs[4] = 200; // the aim is far off the thing
		player.attrs[5] = 200;
		GameScreen.player = player;
		GameScreen.target = thing;
		// No MIDlet runs here, so Emulator.set writes the same GameScreen statics this test calls.
		Emulator.set("spellPhase", 2);
		Emulator.set("progress", 0);
		Emulator.set("aimTimer", 3);
		GameScreen.updateAimSpell(); // a miss on an even tick: progress 0 becomes -1
		assertEquals("failed", 4, get("spellPhase"));
		// Phase 4 ends the spell on the next update.
		GameScreen.updateAimSpell();
		assertEquals("the player leaves the spell", 7, player.action);
	}
}
