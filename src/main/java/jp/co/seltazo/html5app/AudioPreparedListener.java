package jp.co.seltazo.html5app;

import android.media.MediaPlayer;

/**
 * Starts the activity's videoView, not the player passed to the callback.
 */
class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    final WebActivityClient holder;

    AudioPreparedListener(WebActivityClient wac) {
        this.holder = wac;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.holder.activity.videoView.start();
    }
}
