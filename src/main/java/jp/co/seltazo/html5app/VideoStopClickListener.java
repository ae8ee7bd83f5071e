/*
 * Stop handler for the surface-based player: releases and drops the player, clears the surface
 * references, then removes the video layout from the root layout.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class VideoStopClickListener implements View.OnClickListener {
    final WebActivityClient client;

    VideoStopClickListener(WebActivityClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        try {
            if (this.client.activity.videoPlayer != null) {
                this.client.activity.videoPlayer.release();
                this.client.activity.videoPlayer = null;
            }
            this.client.activity.surfaceHolder =null;
            this.client.activity.videoSurface =null;
        } catch(Exception e) {
        }
        // Runs outside the try, so the layout is removed even if releasing the player throws.
        this.client.activity.rootLayout.removeView(this.client.activity.videoLayout);
        this.client.activity.videoLayout = null;
    }
}
