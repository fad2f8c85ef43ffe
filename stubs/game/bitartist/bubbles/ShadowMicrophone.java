package game.bitartist.bubbles;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone: getMaxAmplitude answers the level that the run sets.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	public static volatile int level = 0;

	@Implementation
	public int getMaxAmplitude() {
		return level;
	}
}
