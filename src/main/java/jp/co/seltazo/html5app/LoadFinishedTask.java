/*
 * Puts the toolbar back into its idle state after a page load: reload is enabled at full opacity,
 * stop is disabled and dimmed, the progress view is hidden, and any loading indicator is hidden
 * and refreshed.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class LoadFinishedTask implements Runnable{
	
	final WebActivityClient client;
	
	LoadFinishedTask(WebActivityClient client){
		this.client = client;
	}	

    public void run() {
    	client.activity.reloadButton.setEnabled(true);
		client.activity.setViewAlpha(client.activity.reloadButton, 1.f);
		client.activity.stopButton.setEnabled(false);
		client.activity.setViewAlpha(client.activity.stopButton, 0.5f);
		client.activity.progressView.setVisibility(View.GONE);

		client.activity.updateToolbar();
		
		if(client.activity.loadingIndicator != null){
			client.activity.loadingIndicator.hide();
			client.activity.loadingIndicator.refresh();
		}
    }    	
}
