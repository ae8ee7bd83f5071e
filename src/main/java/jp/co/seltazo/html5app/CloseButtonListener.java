/*
 * Closes the owning list activity by calling its finish method when the attached view is clicked.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class CloseButtonListener implements View.OnClickListener{
    final MyListActivity activity;
    CloseButtonListener(MyListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
