package game.bitartist.bubbles;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone: getMaxAmplitude answers the level that the run sets. While
 * busy, taken by another app, the recorder fails to start as on a phone.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	public static volatile int level = 0;
	public static volatile boolean busy = false;

	@Implementation
	@Override
	protected void start() {
		if (busy)
			throw new RuntimeException("start failed.");
		super.start();
	}

	@Implementation
	public int getMaxAmplitude() {
		return level;
	}
}
