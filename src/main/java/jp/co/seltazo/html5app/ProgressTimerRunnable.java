/*
 * Advances the application's progress tracker once per timer tick on the UI thread and ignores any
 * exception it throws.
 */
package jp.co.seltazo.html5app;

class ProgressTimerRunnable implements Runnable {
    final ProgressTimerTask task;

    ProgressTimerRunnable(ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            this.task.activity.app.progressTracker.update();
        } catch(Exception e) {
        }
    }
}
