/*
 * Exit-button handler: resets the activity state, finishes the activity, then stops and clears the
 * application's active task if one exists.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ExitClickListener implements View.OnClickListener {
    final WebActivity activity;

    ExitClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.resetState();
        this.activity.finish();
        if (this.activity.app.activeTask != null) {
            try {
                // If stop throws, the null assignment is skipped and activeTask stays set.
                this.activity.app.activeTask.stop();
                this.activity.app.activeTask = null;
            } catch(Exception e) {
            }
        }
    }
}
