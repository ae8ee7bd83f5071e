package jp.co.seltazo.html5app;

import android.content.DialogInterface;

import jp.lantemex.DialogUtils;

/**
 * Clearing the stored version makes the next run treat itself as a first load and download
 * contents.
 */
class ConfirmUpdateListener
implements DialogInterface.OnClickListener
{
	final ShowUpdateDialogRunnable owner;
	ConfirmUpdateListener(final ShowUpdateDialogRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		DialogUtils.writePreference(owner.task.activity.context, "contents_version", "");
		
		owner.task.activity.displayHelper.trace("DownloadDemoBackGround>> 0");
		// A new downloader is needed because the earlier thread has finished; it still returns at
		// once if downloadRetry is already set.
		new ContentsDownloader(owner.task.activity).start();
	}
}
