/*
 * Puts the toolbar into its idle state: reload enabled at full opacity, stop disabled and dimmed
 * to half, progress view hidden. It then asks the activity to refresh the rest of the toolbar.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ToolbarStateUpdater implements Runnable {  
    final WebActivityClient client;

    ToolbarStateUpdater(WebActivityClient client) {  
        this.client = client;
    }  
    @Override
    public void run() {  
        this.client.activity.reloadButton.setEnabled(true);
        this.client.activity.setViewAlpha(this.client.activity.reloadButton, 1.0f);
        this.client.activity.stopButton.setEnabled(false);
        this.client.activity.setViewAlpha(this.client.activity.stopButton, 0.5f);
        this.client.activity.progressView.setVisibility(View.GONE);
        this.client.activity.updateToolbar();
    }  
}
