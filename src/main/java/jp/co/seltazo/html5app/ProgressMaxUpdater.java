/*
 * Runnable posted to the activity's handler that sets the progress bar's maximum to the task's
 * contentLength.
 */
package jp.co.seltazo.html5app;

class ProgressMaxUpdater implements Runnable {

    final ContentDownloadTask task;

    ProgressMaxUpdater(ContentDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.activity.progressBar.setMax(task.contentLength);
    }
};
