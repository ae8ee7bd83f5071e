package jp.co.seltazo.html5app;

import android.view.View;

/**
 * Pauses the video and drops the player. A failure is ignored, so the video layout is still
 * removed.
 */
class VideoPauseClickListener implements View.OnClickListener {
    final WebActivityClient client;

    VideoPauseClickListener(WebActivityClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        try {
            this.client.activity.videoView.pause();
            this.client.activity.videoView = null;
        } catch(Exception e) {
        }
        this.client.activity.rootLayout.removeView(this.client.activity.videoLayout);
        this.client.activity.videoLayout = null;
    }
}
