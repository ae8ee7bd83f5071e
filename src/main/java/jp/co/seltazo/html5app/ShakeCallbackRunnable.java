/*
 * Calls the page's accelerometer shake callback; ShakeSensorListener creates it and runs it on the
 * UI thread once per detected shake.
 */
package jp.co.seltazo.html5app;

class ShakeCallbackRunnable implements Runnable {
    final ShakeSensorListener listener;

    ShakeCallbackRunnable(ShakeSensorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.activity.loadJavascript("javascript:applican.accelerometer._watchShakeCallback();");
    }
}
