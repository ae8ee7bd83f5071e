/*
 * Once a player is prepared, sizes and centers the video surface so the video keeps its aspect
 * ratio inside the current surface bounds, then starts playback.
 */
package jp.co.seltazo.html5app;

import android.media.MediaPlayer;
import android.widget.RelativeLayout;

class VideoLayoutPreparedListener implements MediaPlayer.OnPreparedListener {
    final WebActivity activity;

    VideoLayoutPreparedListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int vw = mp.getVideoWidth();
        int vh = mp.getVideoHeight();
        int pw = this.activity.videoSurface.getWidth();
        int ph = this.activity.videoSurface.getHeight();
        // fit the video into the surface keeping its aspect ratio, centered
        int movw = pw;
        // sound only (.mp3, .wav ...): width 0, nothing to fit
        if (vw == 0) {
            mp.start();
            return;
        }
        // Tries full width first; for example, a 1920x1080 video in a 1080x1920 surface gives
        // 1080x607.
        int movh = (vh * pw) / vw;
        // Too tall for the surface, so it fits to height instead; for example, a 1080x1920 video
        // in a 1080x1200 surface gives 675x1200.
        if (movh > ph) {
            movh = ph;
            movw = (vw * ph) / vh;
        }
        RelativeLayout.LayoutParams lparams_v = new RelativeLayout.LayoutParams(movw, movh);
        // Equal margins center the video; in that example, (1080 - 675) / 2 = 202 on the left.
        lparams_v.setMargins((pw - movw) / 2, (ph - movh) / 2, 0, 0);
        this.activity.videoLayout.updateViewLayout(this.activity.videoSurface, lparams_v);

        mp.start();
    }
}
