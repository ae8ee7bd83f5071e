/*
 * Background thread that, when an init is pending, prepares it, waits 100 ms, posts
 * DeviceInfoRunnable to the handler and then clears the pending state.
 */
package jp.co.seltazo.html5app;

class DeviceInfoThread extends Thread {
    final WebActivity activity;

    DeviceInfoThread(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An initState of 0 means there is nothing to do.
        if (this.activity.initState != 0) {
            this.activity.prepareInit();
            try {
                Thread.sleep(100);
            } catch(Exception e) {
            }
            this.activity.handler.post(new DeviceInfoRunnable(this));
            this.activity.app.initialized = false;
            this.activity.initState = 0;
        }
    }
}
