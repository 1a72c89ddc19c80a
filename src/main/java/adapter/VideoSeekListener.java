/*
 * Restarts the prepared listener's VideoView whenever a seek completes, which is how the overlay
 * watchdog resumes stopped playback.
 */
package adapter;

import android.media.MediaPlayer;

public class VideoSeekListener implements MediaPlayer.OnSeekCompleteListener {
	public final VideoPreparedListener listener;

	public VideoSeekListener(VideoPreparedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		listener.view.start();
	}
}
