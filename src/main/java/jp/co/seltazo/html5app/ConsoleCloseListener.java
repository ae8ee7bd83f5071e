/*
 * Close button handler for the console screen; it only finishes the console activity, so the
 * previous screen on the back stack shows again.
 */
package jp.co.seltazo.html5app;

import android.view.View;

//-------------------------------------------------
// コンソール画面：閉じるボタン
//-------------------------------------------------
class ConsoleCloseListener implements View.OnClickListener {

    final ConsoleActivity consoleActivity;

    ConsoleCloseListener(ConsoleActivity consoleActivity) {
        this.consoleActivity = consoleActivity;
    }

    @Override
    public void onClick(View v) {
        consoleActivity.finish();
    }

}
