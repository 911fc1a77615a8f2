package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Blows on a player with no health left bring the fail question; yes goes back to the last save. */
public class FailTest {
	@Test
	public void theFailQuestionsYesGoesBackToTheLastSave() throws Exception {
		Actor player = Play.toChapterOneArea2(); // its setup saved the game here
		int savedX = player.x;
		int savedY = player.y;
		// Health is byteVars[2]; 125 is full, as the end of this test checks.
		synchronized (GameScreen.class) {
			player.byteVars[2] = 16; // the next blow leaves no health
		}
		Play.moveTo(208, 392);
		// Bit 2 of activeModes is the dialog mode.
		assertTrue("the fail question", Play.until(() -> Play.intField("dialogCode") == 2 && (Play.intField("activeModes") & 2) != 0));
		assertEquals("after more blows than focus potions", 0, player.byteVars[2]);
		Emulator.press(-6); // yes
		// Loading the save makes a new player actor, so waiting for another object shows the save
		// was read back.
		assertTrue(Play.until(() -> Emulator.state() == 13 && Play.player() != player));
		assertEquals("in area 2", 2, Play.intField("currentLevel"));
		assertEquals("where it was saved", savedX, Play.player().x);
		assertEquals(savedY, Play.player().y);
		assertEquals("with its health", 125, Play.player().byteVars[2]);
	}
}
