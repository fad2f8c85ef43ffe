/*
 * A drawable object: a bitmap decoded from a resource id and a top-left position, all public
 * fields.
 */
package game.bitartist.bubbles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Sprite {
	public Sprite() {
		x = 0;
		y = 0;
	}
	public Sprite(Resources r, int id) {
		image = BitmapFactory.decodeResource(r, id);
		x = 0;
		y = 0;
	}

	public Bitmap image;
	public int x, y;
}
