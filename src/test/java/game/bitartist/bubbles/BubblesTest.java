/*
 * Runs the whole app under Robolectric with native graphics and watches the game thread from
 * outside. launch sets the level ShadowMicrophone reports, builds the activity and keeps its view,
 * thread and surface holder. surface plays the holder callbacks to start or pause the thread, tap
 * sends a press through the view, and field and value read the thread's private fields by
 * reflection. Each test calls launch or play first, because every helper uses the fields they
 * fill. close runs after each test to clear the busy flag and tear the activity down.
 */
package game.bitartist.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The game as the app joins it: Bubbles, its GameView and the game thread, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubblesTest {
	private ActivityController<Bubbles> app;
	private GameView view;
	private GameView.GameThread thread;
	private FakeSurfaceHolder holder;

	private void launch(int level) {
		// The level is set before the activity is built, so the thread reads it from its first
		// sample on.
		ShadowMicrophone.level = level;
		app = Robolectric.buildActivity(Bubbles.class).setup();
		view = app.get().findViewById(R.id.gview);
		thread = view.getThread();
		holder = ((ShadowScreen) Shadow.extract(view)).getFakeSurfaceHolder();
	}

	private void surface(boolean created) {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
	}

	/** Pauses the surface and waits until the game thread blocks, so that its state holds still. */
	private void freeze() throws Exception {
		surface(false);
		// The thread blocks only once it has paused; if it has not reached WAITING within 2 s,
		// await fails the test.
		await(() -> thread.getState() == Thread.State.WAITING, 2000);
	}

	private void tap(int x, int y) {
		// Only ACTION_DOWN is sent, with times and meta state 0, so the game must act on the press
		// alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private Object field(String name) throws Exception {
		Field field = GameView.GameThread.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(thread);
	}

	private int value(String name) {
		try {
			// Any reflection failure is rethrown unchecked, which lets BooleanSupplier lambdas
			// call this.
			return (Integer) field(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void await(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms and fails with "timed out" once the deadline passes before the
			// condition holds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void play(int level) throws Exception {
		launch(level);
		surface(true);
		// The thread starts in STATE_LOAD; play returns only after it has moved to STATE_PLAY.
		await(() -> value("current_state") == GameView.GameThread.STATE_PLAY, 5000);
	}

	@After
	public void close() throws Exception {
		// The flag is static and would otherwise leak into the next test.
		ShadowMicrophone.busy = false;
		if (app != null) {
			app.pause();
			surface(false);
			app.stop().destroy();
			// Clearing app makes a second close, as tests call mid-way, do nothing.
			app = null;
		}
	}

	@Test
	public void launcherStartsTheGameFullScreenWithItsThreadLoading() throws Exception {
		launch(0);
		Intent start = app.get().getPackageManager()
				.getLaunchIntentForPackage(app.get().getPackageName());
		assertEquals(Bubbles.class.getName(), start.getComponent().getClassName());
		Window window = app.get().getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(view, window.getDecorView().findViewById(R.id.gview));
		assertTrue(thread.mRun);
		assertEquals(GameView.GameThread.STATE_LOAD, value("current_state"));
		// Every drawable resource must decode to a bitmap.
		for (Field drawable : R.drawable.class.getFields())
			assertNotNull(drawable.getName(), BitmapFactory.decodeResource(
					app.get().getResources(), drawable.getInt(null)));
	}

	@Test
	public void calibratesOnTheMicrophoneThenPlays() throws Exception {
		play(1234);
		assertEquals(1234, value("calibratedAmp"));
		// A restart sets ticks to 60, so a value below 60 shows the round is counting down.
		await(() -> value("ticks") < 60, 3000);
		close();
		// every reading 0: nothing is counted
		play(0);
		assertEquals(0, value("calibratedAmp"));
		close();
		// the microphone is busy: the game plays as in silence
		ShadowMicrophone.busy = true;
		play(1234);
		assertEquals(0, value("calibratedAmp"));
		await(() -> value("bubble_count") > 0 && value("ticks") < 60, 3000);
	}

	@Test
	public void tapWhileTheTitleShowsIsIgnored() throws Exception {
		launch(0);
		tap(10, 470);
		surface(true);
		tap(10, 470);
		await(() -> value("current_state") == GameView.GameThread.STATE_PLAY, 5000);
	}

	@Test
	public void playReleasesCountedBubblesOneAtATimeThatRise() throws Exception {
		play(0);
		long start = System.currentTimeMillis();
		int count = value("bubble_count");
		// Waiting past count + 1 guarantees that at least two releases were seen.
		await(() -> value("bubble_count") > count + 1, 3000);
		// a released bubble rises one unit a frame, some 40 frames from the brush past y 420
		assertTrue(System.currentTimeMillis() - start > 500);
		freeze();
		int risen = 0;
		for (Bubble bubble : (Bubble[]) field("mBubble"))
			if (bubble.y < 420)
				risen++;
		int counted = value("bubble_count");
		// At most one counted bubble may still sit at y 420 or lower, and no bubble may rise
		// without being counted.
		assertTrue(risen + " risen, " + counted + " counted", counted - 1 <= risen && risen <= counted);
	}

	@Test
	public void tapOnTheFlowerDuringPlayRestarts() throws Exception {
		play(0);
		await(() -> value("ticks") <= 59, 3000);
		freeze();
		int count = value("bubble_count"), ticks = value("ticks");
		// A tap at the centre changes nothing. The tap at 10,470 restarts the round: count 0,
		// ticks 60 and every bubble back at y 420 or more.
		tap(160, 240);
		assertEquals(count, value("bubble_count"));
		assertEquals(ticks, value("ticks"));
		tap(10, 470);
		assertEquals(0, value("bubble_count"));
		assertEquals(60, value("ticks"));
		for (Bubble bubble : (Bubble[]) field("mBubble"))
			assertTrue(bubble.y >= 420);
	}

	@Test
	public void timeUpShowsTheResultKeepsTheCountAndAnyTapRestarts() throws Exception {
		play(0);
		// The 65 s limit covers the 60-tick round with room to spare.
		await(() -> value("current_state") == GameView.GameThread.STATE_OVER, 65000);
		int count = value("bubble_count");
		assertTrue(count > 0);
		// Half a second later the count has not moved, so the result holds still.
		Thread.sleep(500);
		assertEquals(count, value("bubble_count"));
		freeze();
		// Even the centre tap, which is ignored during play, restarts the game from the result.
		tap(160, 240);
		assertEquals(GameView.GameThread.STATE_PLAY, value("current_state"));
		assertEquals(0, value("bubble_count"));
		assertEquals(60, value("ticks"));
	}

	@Test
	public void surfaceLossPausesAndItsReturnResumesTheSameThread() throws Exception {
		play(0);
		freeze();
		int count = value("bubble_count"), ticks = value("ticks");
		// The game stays paused for 1.5 s with neither the count nor ticks changing.
		Thread.sleep(1500);
		assertEquals(count, value("bubble_count"));
		assertEquals(ticks, value("ticks"));
		surface(true);
		await(() -> value("bubble_count") > count, 3000);
		// Resuming reuses the same thread object instead of making a new one.
		assertSame(thread, view.getThread());
	}

	@Test(timeout = 20000)
	public void destroyEndsTheThreadAndReleasesTheRecorder() throws Exception {
		// The check runs once with the thread running and once with it blocked in pause; the join
		// waits at most 3 s.
		for (boolean paused : new boolean[] { false, true }) {
			play(0);
			ShadowMediaRecorder recorder = Shadow.extract(field("mRecorder"));
			if (paused)
				freeze();
			app.destroy();
			app = null;
			thread.join(3000);
			assertFalse(thread.isAlive());
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
			assertNull(field("mRecorder"));
		}
	}
}
