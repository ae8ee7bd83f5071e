package jp.co.seltazo.html5app;

import android.view.View;

/**
 * Pauses the video and drops the player. A failure is ignored, so the video layout is still
 * removed.
 */
class VideoPauseClickListener implements View.OnClickListener {
    final WebActivityClient holder;

    VideoPauseClickListener(WebActivityClient wac) {
        this.holder = wac;
    }

    @Override
    public void onClick(View v) {
        try {
            this.holder.activity.videoView.pause();
            this.holder.activity.videoView = null;
        } catch(Exception e) {
        }
        this.holder.activity.rootLayout.removeView(this.holder.activity.videoLayout);
        this.holder.activity.videoLayout = null;
    }
}
