/*
 * Click handler that hides the error layout and starts a new ContentsDownloader thread, whose own
 * guard decides whether anything is downloaded.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class DemoDownloadClickListener
implements View.OnClickListener
{	
	final StoreActivity activity;
	DemoDownloadClickListener(final StoreActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View view) {
		activity.errorLayout.setVisibility(View.GONE);
		activity.displayHelper.trace("DownloadDemoBackGround>> 1");
		new ContentsDownloader(activity).start();
	}
}
