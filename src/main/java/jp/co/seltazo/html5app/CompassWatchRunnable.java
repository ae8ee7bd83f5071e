/*
 * Sends the activity's stored heading values to the page's compass watch callback on the UI
 * thread.
 */
package jp.co.seltazo.html5app;

class CompassWatchRunnable implements Runnable {
    final CompassPollTask task;

    CompassWatchRunnable(CompassPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A negative magnetic heading means there is no valid reading, so the tick is skipped.
        if (this.task.activity.magneticHeading >= 0.0f) {
            this.task.activity.loadJavascript("javascript:applican.compass._watchHeadingSuccess(" + this.task.activity.magneticHeading + ", " + this.task.activity.trueHeading + ", " + this.task.activity.headingAccuracy + ", " + this.task.activity.headingTimestamp + ");");
        }
    }
}
