/*
 * Runs on the UI thread for AccelerometerPollTask and forwards the activity's stored acceleration
 * values to the page's watch callback.
 */
package jp.co.seltazo.html5app;

class AccelerometerWatchRunnable implements Runnable {
    final AccelerometerPollTask task;

    AccelerometerWatchRunnable(AccelerometerPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A timestamp of zero or less means no reading is stored yet, so the tick sends nothing.
        if (this.task.activity.accelerationTimestamp > 0) {
            this.task.activity.loadJavascript("javascript:applican.accelerometer._watchAccelerationSuccess(" + this.task.activity.accelerationX + ", " + this.task.activity.accelerationY + ", " + this.task.activity.accelerationZ + ", " + this.task.activity.accelerationTimestamp + ");");
        }
    }
}
