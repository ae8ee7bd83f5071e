/*
 * Finishes a load on the handler's thread. If contents/web/index.html exists under the files
 * directory, it records remoteVersion as both contents_version and loaded_local, reloads the app
 * config, refreshes each existing tab, calls setupTabs, loads the first tab's top page and deletes
 * the leftover web.zip. Otherwise it shows the load error and, on a first load, the retry screen.
 */
package jp.co.seltazo.html5app;

import java.io.File;

import jp.lantemex.DialogUtils;

class LoadIndexRunnable
implements Runnable
{
	final ContentsDownloader task;
	LoadIndexRunnable(final ContentsDownloader task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		final File indexfile = new File(task.activity.context.getFilesDir().toString()
				+ "/contents/web/index.html");
		if (indexfile != null && indexfile.exists()) {
			DialogUtils.writePreference(task.activity.context, "contents_version",
					task.activity.remoteVersion);
			DialogUtils.writePreference(task.activity.context, "loaded_local",
					task.activity.remoteVersion);
			task.activity.loadAppConfig();
			final int c = task.activity.tabHost.getTabWidget().getChildCount();
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					// A tab that fails to refresh is skipped so that the remaining tabs are still
					// refreshed.
					try {
						task.activity.getWebActivity(i).refresh();
					} catch (final Exception e) {
					}
				}
			}
			task.activity.setupTabs();
			final WebActivity w = task.activity.getWebActivity(0);
			if (w != null) {
				w.loadTop();
				task.activity.displayHelper.trace("WebActivity loadTop 2");
			}
			try {
				DialogUtils.deleteFile(new File(task.activity.context.getFilesDir()
						.toString() + "/contents/" + "web.zip"));
			} catch (final Exception e) {
				task.activity.displayHelper.trace(e.getMessage());
			}
		} else {
			task.showLoadError();
			if (task.activity.needsDownload)
				task.activity.showRetryScreen();
		}		
	}
}
