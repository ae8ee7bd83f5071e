/*
 * Configures the WebView's browser callbacks. Every database-quota request is answered with a
 * fixed limit. JavaScript alerts and confirms are left to the WebView's own handling.
 */
package jp.co.seltazo.html5app;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

class WebChromeClientImpl extends WebChromeClient {

	// Web storageの最大サイズ 5MBに指定
	private static final long MAX_QUOTA = 5 * 1024 * 1024;

	final WebActivity activity;

	WebChromeClientImpl(WebActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// The same limit is granted whatever estimatedSize or totalUsedQuota report.
		quotaUpdater.updateQuota(MAX_QUOTA);
	}

	@Override
	public boolean onJsAlert(WebView webView, String url, String message,
			final JsResult result) {
		// Returning false marks the dialog as unhandled, so the WebView falls back to its default
		// behaviour. onJsConfirm does the same.
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView webView, String url, String message,
			final JsResult result) {
		return false;
	}

}
