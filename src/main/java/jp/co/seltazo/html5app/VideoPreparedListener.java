/*
 * Starts the activity's video view once its player is prepared, logs the video size, and shows the
 * media controller only when showVideoControls is set.
 */
package jp.co.seltazo.html5app;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final WebActivity activity;

    VideoPreparedListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        float width = mp.getVideoWidth();
        float height = mp.getVideoHeight();
        this.activity.app.trace(">>>" + width + ", " + height);
        // Starts the activity's videoView rather than the player passed to this callback.
        this.activity.videoView.start();
        if(this.activity.showVideoControls) {
            this.activity.mediaController.show();
        }
    }
}
