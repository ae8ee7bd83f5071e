package jp.co.seltazo.html5app;

class CacheClearListener implements pulltorefresh.OnRefreshListener {
    final WebActivity activity;

    CacheClearListener(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * The page was pulled down: flags refreshRequested, then clears the cache and reloads like the reload button.
     */
    @Override
    public void onRefresh(pulltorefresh.PullToRefreshView refreshView) {
        this.activity.refreshRequested = true;
        activity.pageLoaded = false;
        activity.resetState();
        activity.webView.clearCache(true);
        activity.webView.reload();
    }
}
