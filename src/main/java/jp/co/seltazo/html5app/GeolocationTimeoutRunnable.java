/*
 * Runs when the location wait expires: if no position has arrived, it stops updates, clears the
 * request state and reports TIMEOUT to the page.
 */
package jp.co.seltazo.html5app;

class GeolocationTimeoutRunnable implements Runnable {
    final GeolocationTimeoutTask task;

    GeolocationTimeoutRunnable(GeolocationTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!this.task.activity.locationReceived) {
            this.task.activity.stopLocationUpdates();
            this.task.activity.locationRequestState = 0;
            this.task.activity.loadJavascript("javascript:applican.geolocation._getCurrentPositionError('TIMEOUT', '');");
        }
    }
}
