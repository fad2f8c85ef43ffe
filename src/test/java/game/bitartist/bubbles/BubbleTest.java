/*
 * Checks Bubble.move by sampling it many times from one fixed start and comparing the set of
 * distinct steps it took with the expected set.
 */
package game.bitartist.bubbles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
	/** The steps, as "dx,dy", that many moves from x at the level amp take. */
	private Set<String> steps(int x, int amp) {
		Bubble bubble = new Bubble(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.bblue);
		Set<String> steps = new TreeSet<>();
		// With 300 draws every step move can pick is all but sure to show up, and the TreeSet
		// keeps each step once.
		for (int i = 0; i < 300; i++) {
			// The position is reset before each draw, so every sample is a single move from the
			// same start.
			bubble.x = x;
			bubble.y = 240;
			bubble.move(amp);
			steps.add((bubble.x - x) + "," + (bubble.y - 240));
		}
		return steps;
	}

	@Test
	public void moveStepsUpAndSidewaysByRegion() {
		// The band 120 to 180 moves one unit either way or straight up; 119 and 181 lie just
		// outside it and lean back toward it by two units.
		assertEquals(Set.of("-2,-1", "-1,-1", "1,-1"), steps(119, 0));
		assertEquals(Set.of("-1,-1", "0,-1", "1,-1"), steps(120, 0));
		assertEquals(Set.of("-1,-1", "0,-1", "1,-1"), steps(180, 0));
		assertEquals(Set.of("-1,-1", "1,-1", "2,-1"), steps(181, 0));
	}

	@Test
	public void moveScalesWithTheLevel() {
		// At level 5000, x 150 takes steps of two units on both axes; at 2500, x 100 shifts by one
		// more unit to the left.
		assertEquals(Set.of("-2,-2", "0,-2", "2,-2"), steps(150, 5000));
		assertEquals(Set.of("-3,-1", "-1,-1", "1,-1"), steps(100, 2500));
	}
}
