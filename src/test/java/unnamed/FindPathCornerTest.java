package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** The path finder's smoothing keeps only real waypoints: never the corner (0, 0) of the map. */
public class FindPathCornerTest {
	private static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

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
		set("levelWidthPx", cols * 8);
		set("levelHeightPx", rows * 8);
		set("collisionGrid", grid);
		set("collisionCols", cols);
		set("collisionRows", rows);
		set("spriteCount2", 0);
		for (int y = 2; y < 94; y += 3) {
			for (int x = 2; x < 126; x += 3) {
				if (grid[(y >> 3) * cols + (x >> 3)] != 0) {
					continue;
				}
				short[] path = GameScreen.findPath(x, y, x < 64 ? 116 : 4, 92 - y);
				for (int i = 0; i < path.length; i += 2) {
					assertTrue("from (" + x + "," + y + "): waypoint " + i / 2 + " of " + path.length / 2 + " at the corner",
							path[i] != 0 || path[i + 1] != 0);
				}
			}
		}
	}
}
