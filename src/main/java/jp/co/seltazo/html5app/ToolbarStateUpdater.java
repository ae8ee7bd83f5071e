package jp.co.seltazo.html5app;

import android.view.View;

/**
 * Puts the toolbar into its idle state. updateToolbar runs last, after the fixed button and
 * indicator settings above.
 */
class ToolbarStateUpdater implements Runnable {  
    final WebActivityClient holder;

    ToolbarStateUpdater(WebActivityClient wac) {  
        this.holder = wac;
    }  
    @Override
    public void run() {  
        this.holder.activity.reloadButton.setEnabled(true);
        this.holder.activity.setViewAlpha(this.holder.activity.reloadButton, 1.0f);
        this.holder.activity.stopButton.setEnabled(false);
        this.holder.activity.setViewAlpha(this.holder.activity.stopButton, 0.5f);
        this.holder.activity.progressView.setVisibility(View.GONE);
        this.holder.activity.updateToolbar();
    }  
}
