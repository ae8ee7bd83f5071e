package jp.co.seltazo.html5app;

import android.view.View;

/**
 * Tears down video playback. Release errors are ignored, so the overlay layout is still removed
 * afterwards.
 */
class VideoStopClickListener implements View.OnClickListener {
    final WebActivityClient holder;

    VideoStopClickListener(WebActivityClient wac) {
        this.holder = wac;
    }

    @Override
    public void onClick(View v) {
        try {
            if (this.holder.activity.videoPlayer != null) {
                // The player is released before its reference is dropped, so its native resources
                // are freed.
                this.holder.activity.videoPlayer.release();
                this.holder.activity.videoPlayer = null;
            }
            this.holder.activity.surfaceHolder =null;
            this.holder.activity.videoSurface =null;
        } catch(Exception e) {
        }
        this.holder.activity.rootLayout.removeView(this.holder.activity.videoLayout);
        this.holder.activity.videoLayout = null;
    }
}
