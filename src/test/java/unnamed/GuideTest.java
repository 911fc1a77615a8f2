package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The objective guide (201) runs along GameScreen.route from the player to the objective's place. */
public class GuideTest {
	@Test
	public void theGuideFollowsTheRouteToTheAimPoint() throws Exception {
		assertTrue("in play", Play.startNewGame());
		Play.moveTo(336, 424); // above the pond: the way to the gate goes round it
		Play.call("adjustCounter", 2, 1); // objective 11 done: 12's route starts at the player
		assertTrue(Play.until(() -> Play.objective() == 12));
		short[] route = (short[]) Emulator.field("route").get(null);
		assertTrue("waypoints round the pond", route != null && route.length > 2);
		Actor guide = (Actor) Emulator.field("guideSprite").get(null);
		int first = -1;
		boolean arrived = false;
		for (int i = 0; i < 300 && !arrived; i++) {
			// Under the lock, the guide's position and its waypoint index come from the same
			// frame.
			synchronized (GameScreen.class) {
				int k = guide.attrs[0]; // the waypoint pair it heads for
				first = first < 0 ? k : first;
				if (k > first) { // on the leg from waypoint k - 2 to waypoint k, give or take 3 px
					// The route stores each pair as y then x.
					int ax = route[k - 1], ay = route[k - 2], bx = route[k + 1], by = route[k];
					// The cross product is the leg length times the guide's distance from the
					// line. The Manhattan length is never below the true length, so at least 3 px
					// are allowed: leg (0,0) to (100,0), guide at y 3 gives 300, the limit.
					long cross = (long) (bx - ax) * (guide.y - ay) - (long) (by - ay) * (guide.x - ax);
					assertTrue("on the route", Math.abs(cross) <= 3 * (Math.abs(bx - ax) + Math.abs(by - ay)));
				}
				arrived = guide.x == route[route.length - 1] && guide.y == route[route.length - 2];
			}
			Thread.sleep(20);
		}
		// The first pair seen must come before the last one, so the guide walked at least one leg.
		assertTrue("joined the route before its end", first < route.length - 2);
		assertTrue("at the aim point", arrived);
	}
}
