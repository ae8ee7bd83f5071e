package jp.co.seltazo.html5app;

import android.view.View;

// エラーメッセージの表示
class ShowMessageRunnable2 implements Runnable {

    final DebugActivity debugActivity;
    final String msg;

    ShowMessageRunnable2(DebugActivity debugActivity, String msg) {
        this.debugActivity = debugActivity;
        this.msg = msg;
    }

    @Override
    public void run() {
        debugActivity.overlayLayout.bringToFront();
        if (msg != null && msg.length() > 0) {
            debugActivity.messageText.setText(msg);
        } else {
            debugActivity.messageText.setText("");
        }
        debugActivity.overlayLayout.setVisibility(View.VISIBLE);
    }

}
