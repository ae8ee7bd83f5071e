/*
 * Wraps a single web view load as a Runnable, using the URL given at construction.
 */
package jp.co.seltazo.html5app;

class LoadUrlRunnable implements Runnable {
    final String url;
    final WebActivity activity;

    LoadUrlRunnable(WebActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        this.activity.webView.loadUrl(this.url);
    }
}
