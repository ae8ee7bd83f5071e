/*
 * Builds and shows the update prompt on the handler's thread; ContentsDownloader posts it when the
 * server version exceeds the stored one. Yes goes to ConfirmUpdateListener, which clears
 * contents_version and starts a new downloader; Cancel goes to CancelUpdateListener, which does
 * nothing.
 */
package jp.co.seltazo.html5app;

import android.app.AlertDialog;

import com.telrirex.premium.appli.lien.R;

class ShowUpdateDialogRunnable
implements Runnable
{
	final ContentsDownloader task;
	ShowUpdateDialogRunnable(final ContentsDownloader task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		final AlertDialog.Builder ad = new AlertDialog.Builder(task.activity.context);
		ad.setTitle(task.activity.getResources().getString(R.string.LabelInformation));
		ad.setMessage(task.activity.getResources().getString(R.string.LabelPleaseupdatethecontents));
		
		ad.setPositiveButton(task.activity.getResources().getString(R.string.LabelButtonYes), new ConfirmUpdateListener(this))
				.setNegativeButton(
						task.activity.getResources().getString(R.string.LabelButtonCancel),
						new CancelUpdateListener(this));
		ad.show();
	}
}
