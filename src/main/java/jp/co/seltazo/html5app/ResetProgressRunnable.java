/*
 * Sets the activity's progress bar to 0 on the handler's thread before a load starts.
 */
package jp.co.seltazo.html5app;

class ResetProgressRunnable
implements Runnable
{
	final ContentsDownloader task;
	ResetProgressRunnable(final ContentsDownloader task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.activity.progressBar.setProgress(0);
	}
}
