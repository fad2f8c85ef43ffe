/*
 * A full-screen activity that hosts the game view and governs its thread's lifetime: it queues the
 * loading state on creation, and on destruction it stops the thread and waits for it.
 */
package game.bitartist.bubbles;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class Bubbles extends Activity {

	private GameView mGameView;
	private GameView.GameThread mGameThread;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		mGameView = findViewById(R.id.gview);
		mGameThread = mGameView.getThread();
		// setState also sets mRun, so the loop runs once the surface callback starts the thread.
		mGameThread.setState(GameView.GameThread.STATE_LOAD);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Joining lets the thread stop and release the recorder before destruction finishes.
		mGameThread.stopThread();
		try {
			mGameThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
}
