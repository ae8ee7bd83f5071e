/*
 * Posted by ContentsDownloader once its guard passes, to hide the error layout on the handler's
 * thread.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class HideOverlayRunnable
implements Runnable
{
	final ContentsDownloader task;
	HideOverlayRunnable(final ContentsDownloader task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.activity.errorLayout.setVisibility(View.GONE);	
	}
}
