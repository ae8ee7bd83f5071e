/*
 * Shows a confirmation dialog when the clear-log button is pressed. The Yes button goes to
 * ConfirmClearLogClickListener, which empties the log, and Cancel goes to
 * CancelClearLogClickListener, which does nothing.
 */
package jp.co.seltazo.html5app;

import android.app.AlertDialog;
import android.view.View;

import com.telrirex.premium.appli.lien.R;

//=============================================================================
// log クリア
//=============================================================================
class ClearLogClickListener implements View.OnClickListener {

    final ConsoleActivity consoleActivity;

    ClearLogClickListener(ConsoleActivity consoleActivity) {
        this.consoleActivity = consoleActivity;
    }

    @Override
    public void onClick(View v) {
        // The builder uses the console activity's activity field as its context, and every label
        // comes from string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(consoleActivity.activity);
        builder.setTitle(consoleActivity.getResources().getString(R.string.LabelConfirmation));
        builder.setMessage(consoleActivity.getResources().getString(R.string.LabelClearlog));
        // Both button listeners receive this instance so they can reach the console activity
        // through its field.
        builder.setPositiveButton(
                consoleActivity.getResources().getString(R.string.LabelButtonYes),
                new ConfirmClearLogClickListener(this)
        )
                .setNegativeButton(
                        consoleActivity.getResources().getString(R.string.LabelButtonCancel),
                        new CancelClearLogClickListener(this)
                );
        builder.show();
    }

}
