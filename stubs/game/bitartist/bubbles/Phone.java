package game.bitartist.bubbles;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.FileOutputStream;

/**
 * The start: plays the phone's part and no more. It launches Bubbles, creates the surface, sets
 * the microphone to -Dmic, taps once when -Dtap=S,X,Y is given, saves the screen each second to
 * target/screen-S.png for -Dseconds, then closes the app as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	@Test
	public void play() throws Exception {
		ShadowMicrophone.level = Integer.getInteger("mic", 0);
		String[] tap = System.getProperty("tap", "0,0,0").split(",");
		ActivityController<Bubbles> app = Robolectric.buildActivity(Bubbles.class).setup();
		GameView view = app.get().findViewById(R.id.gview);
		ShadowScreen screen = Shadow.extract(view);
		FakeSurfaceHolder holder = screen.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		for (int s = 1; s <= Integer.getInteger("seconds", 10); s++) {
			Thread.sleep(1000);
			try (FileOutputStream out = new FileOutputStream("target/screen-" + s + ".png")) {
				screen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			if (s == Integer.parseInt(tap[0]))
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
						Integer.parseInt(tap[1]), Integer.parseInt(tap[2]), 0));
		}
		app.pause();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		app.stop().destroy();
	}
}
