/*
 * Puts the toolbar into its loading state, the reverse of LoadFinishedTask: reload is disabled and
 * dimmed to half opacity, stop is enabled at full opacity, and the progress view is shown.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class LoadStartedTask implements Runnable{
	
	final WebActivityClient client;
	
	LoadStartedTask(WebActivityClient client){
		this.client = client;
	}

    public void run() {
    	client.activity.reloadButton.setEnabled(false);
    	client.activity.setViewAlpha(client.activity.reloadButton, 0.5f);
    	client.activity.stopButton.setEnabled(true);
    	client.activity.setViewAlpha(client.activity.stopButton, 1.f);
    	client.activity.progressView.setVisibility(View.VISIBLE);
    	client.activity.updateToolbar();
    }
}
