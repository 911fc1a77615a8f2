package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking into the corner of a wall slides the feet around it, downwards as well as upwards. */
public class ResolveMoveTest {
	@Test
	public void walkingIntoTheLowerCornerOfAWallSlidesDown() throws Exception {
		// 8-pixel cells, 12 x 12; a wall in column 5 (x 40..47) from the top down to y 31.
		int cols = 12;
		byte[] grid = new byte[cols * cols];
		for (int row = 0; row < 4; row++) {
			grid[row * cols + 5] = 1;
		}
		Emulator.set("levelWidthPx", 96);
		Emulator.set("levelHeightPx", 96);
		Emulator.set("collisionGrid", grid);
		Emulator.set("collisionCols", cols);
		Emulator.set("collisionRows", cols);
		Emulator.set("spriteCount", 0);
		// Feet at (34, 34), 8 x 8, stepping right: the wall's bottom row (y 24..31) is in the way,
		// the way below it is free, so the step becomes a 2-pixel nudge down.
		GameScreen.resolveMove(34 << 6, 34 << 6, 37 << 6, 34 << 6);
		assertEquals(34, GameScreen.resolvedX >> 6);
		assertEquals(36, GameScreen.resolvedY >> 6);
	}
}
