package jp.co.seltazo.html5app;

import android.view.View;

// エラーメッセージの非表示
class HideMessageRunnable implements Runnable {

    final DebugActivity debugActivity;

    HideMessageRunnable(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void run() {
        debugActivity.overlayLayout.setVisibility(View.GONE);
    }

}
