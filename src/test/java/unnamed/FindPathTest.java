package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The objective guide's path finder goes around walls instead of through them. */
public class FindPathTest {
	@Test
	public void pathGoesAroundABlockedCell() throws Exception {
		// A 96 x 48 level of 8-pixel collision cells with a wall at x 32..47 from the top down to
		// y 31: the only way from the left to the right side is through the gap below it.
		int cols = 12, rows = 6;
		// Row-major: cell (col, row) is grid[row * cols + col]; 1 is wall, 0 is free.
		byte[] grid = new byte[cols * rows];
		for (int row = 0; row < 4; row++) {
			grid[row * cols + 4] = 1;
			grid[row * cols + 5] = 1;
		}
		Emulator.set("levelWidthPx", 96);
		Emulator.set("levelHeightPx", 48);
		Emulator.set("collisionGrid", grid);
		Emulator.set("collisionCols", cols);
		Emulator.set("collisionRows", rows);

		// Arguments are from x, y, then to x, y, in pixels; the path comes back as pairs of y then
		// x.
		short[] path = GameScreen.findPath(8, 8, 88, 8);

		assertTrue("a path with waypoints", path.length > 2);
		boolean underWall = false;
		for (int i = 0; i < path.length; i += 2) {
			int y = path[i], x = path[i + 1];
			// Shifting by 3 turns a pixel into its 8-pixel cell.
			assertTrue("waypoint (" + x + "," + y + ") is not in the wall", grid[(y >> 3) * cols + (x >> 3)] == 0);
			underWall |= y >= 32;
		}
		assertTrue("the path passes below the wall", underWall);
		assertTrue("the path ends at the target", path[path.length - 2] == 8 && path[path.length - 1] == 88);
	}

	/** The smoothing keeps only real waypoints: never the corner (0, 0) of the map. */
	@Test
	public void noWaypointAtTheMapCorner() throws Exception {
		// 8-pixel cells, 16 x 12, with a block of wall in the middle that paths go around.
		int cols = 16, rows = 12;
		byte[] grid = new byte[cols * rows];
		for (int row = 3; row < 9; row++) {
			for (int col = 6; col < 9; col++) {
				grid[row * cols + col] = 1;
			}
		}
		Emulator.set("levelWidthPx", cols * 8);
		Emulator.set("levelHeightPx", rows * 8);
		Emulator.set("collisionGrid", grid);
		Emulator.set("collisionCols", cols);
		Emulator.set("collisionRows", rows);
		// No actors, so only the grid can block a path.
		Emulator.set("spriteCount", 0);
		for (int y = 2; y < 94; y += 3) {
			for (int x = 2; x < 126; x += 3) {
				if (grid[(y >> 3) * cols + (x >> 3)] != 0) {
					continue;
				}
				// Each free start, sampled every 3 px, aims at the far side and the mirrored
				// height, e.g. (2, 2) to (116, 90), so many paths must bend round the block.
				short[] path = GameScreen.findPath(x, y, x < 64 ? 116 : 4, 92 - y);
				for (int i = 0; i < path.length; i += 2) {
					assertTrue("from (" + x + "," + y + "): waypoint " + i / 2 + " of " + path.length / 2 + " at the corner",
							path[i] != 0 || path[i + 1] != 0);
				}
			}
		}
	}
}
