/*
 * Runs on the handler's thread to start ContentDownloadTask with the Download-mode URL built by
 * ContentsDownloader.
 */
package jp.co.seltazo.html5app;

class StartZipDownloadRunnable
implements Runnable
{
	final ContentsDownloader task;
	final String url;
	StartZipDownloadRunnable(final ContentsDownloader task, final String url) {
		this.task = task;
		this.url = url;
	}
	
	@Override
	public void run() {
		new ContentDownloadTask(task, url).execute(0);
	}
}
