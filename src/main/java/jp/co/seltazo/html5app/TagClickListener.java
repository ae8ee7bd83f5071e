/*
 * Shared click handler that passes the clicked view's tag, cast to Integer, to
 * WebActivity.onTaggedButtonClick.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class TagClickListener implements View.OnClickListener {
    final WebActivity activity;

    TagClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        WebActivity.onTaggedButtonClick(this.activity, (Integer) v.getTag());
    }
}
