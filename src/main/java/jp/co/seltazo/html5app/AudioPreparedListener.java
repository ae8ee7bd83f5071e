package jp.co.seltazo.html5app;

import android.media.MediaPlayer;

/**
 * Starts the activity's videoView, not the player passed to the callback.
 */
class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    final WebActivityClient client;

    AudioPreparedListener(WebActivityClient client) {
        this.client = client;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.client.activity.videoView.start();
    }
}
