/*
 * When playback ends, closes the video and, based on the reported duration, reports success or
 * NOT_FOUND_ERR to the page.
 */
package jp.co.seltazo.html5app;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final WebActivity activity;

    VideoCompletionListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // an unplayable source reports no usable duration
        boolean error = false;
        int len = mp.getDuration();
        // A duration of 0 or below, or of 1500000000 and above, counts as failure; for example, -1
        // reports an error.
        if (len <= 0 || len >= 1500000000) {
            error = true;
        }

        this.activity.app.trace(">>> len:" + mp.getCurrentPosition() + ", " + mp.getDuration());
        // The duration check above runs before closeVideo.
        this.activity.closeVideo();
        if (error) {
            this.activity.loadJavascript("javascript:applican.video._playError('NOT_FOUND_ERR');");
        } else {
            this.activity.loadJavascript("javascript:applican.video._playSuccess();");
        }
    }
}
