/*
 * Runnable posted by the download task that sets the progress bar to a byte count captured at
 * construction.
 */
package jp.co.seltazo.html5app;

class ProgressUpdater implements Runnable {
    final ContentDownloadTask task;
    final long progress;

    ProgressUpdater(ContentDownloadTask task, long progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The long is narrowed to int for setProgress.
        task.owner.activity.progressBar.setProgress((int) progress);
    }
};
