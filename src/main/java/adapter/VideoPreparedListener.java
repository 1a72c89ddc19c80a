/*
 * Once the player is prepared, it registers a seek-complete listener that restarts the stored
 * VideoView, so every completed seek resumes playback.
 */
package adapter;

import android.media.MediaPlayer;
import android.widget.VideoView;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

	public final VideoView view;

	public VideoPreparedListener(AdaApplicationImp.VideoOverlay videoOverlay, VideoView v) {
		view = v;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setOnSeekCompleteListener(new VideoSeekListener(this));
	}
}
