/*
 * A sprite that rises one step per call to move, with a random sideways step whose choices depend
 * on its horizontal band. The caller passes in microphone amplitude, which scales the step so that
 * louder input moves it further.
 */
package game.bitartist.bubbles;

import android.content.res.Resources;

import java.util.Random;

public class Bubble extends Sprite {
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int CENTER = 2;
	private static final int LEFT2 = 3;
	private static final int RIGHT2 = 4;
	private static final int[] left_region = { LEFT, LEFT2, RIGHT };
	private static final int[] right_region = { RIGHT, RIGHT2, LEFT };
	private static final int[] center_region = { LEFT, RIGHT, CENTER };
	private static final int LEFT_LIMIT = 120;
	private static final int RIGHT_LIMIT = 180;
	private static final int AMP_MAX = 5000;
	private int dx, dy;
	private int motion;
	Random rand;

	public Bubble(Resources r, int id) {
		super(r, id);
	}

	public void move(int amp) {
		if (rand == null)
			rand = new Random(System.currentTimeMillis());
		// Each table has three entries, so nextFloat() * 3 truncates to index 0, 1 or 2, each with
		// an equal chance; the band edges are x 120 and 180.
		if (x < LEFT_LIMIT) {
			motion = left_region[(int) (rand.nextFloat() * left_region.length)];
		} else if (x > RIGHT_LIMIT) {
			motion = right_region[(int) (rand.nextFloat() * right_region.length)];
		} else {
			motion = center_region[(int) (rand.nextFloat() * center_region.length)];
		}
		switch (motion) {
		case LEFT:
			dx = -1;
			dy = -1;
			break;
		case RIGHT:
			dx = 1;
			dy = -1;
			break;
		case CENTER:
			dx = 0;
			dy = -1;
			break;
		case LEFT2:
			dx = -2;
			dy = -1;
			break;
		case RIGHT2:
			dx = 2;
			dy = -1;
			break;
		default:
			dx = 0;
			dy = 0;
		}

		// louder input makes the bubble move faster
		x += (int) (dx * (amp / (float) AMP_MAX + 1));
		y += (int) (dy * (amp / (float) AMP_MAX + 1));
	}
}
