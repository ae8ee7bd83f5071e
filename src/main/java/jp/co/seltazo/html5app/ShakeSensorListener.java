/*
 * Detects shakes from accelerometer events by filtering out gravity and measuring the motion that
 * remains, then notifies the page at most once per 300 ms. Gravity, linear acceleration and the
 * last shake time are kept on the activity between events.
 */
package jp.co.seltazo.html5app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ShakeSensorListener implements SensorEventListener {
    final WebActivity activity;

    ShakeSensorListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter isolates gravity, the remainder is the device's own movement
        this.activity.gravity[0] = (event.values[0] * 0.1f) + (this.activity.gravity[0] * 0.9f);
        // Every axis uses the same weighting, 10% new sample and 90% previous estimate; for
        // example, a reading of 10 on a prior estimate of 0 yields 1.0.
        this.activity.gravity[1] = (event.values[1] * 0.1f) + (this.activity.gravity[1] * 0.9f);
        this.activity.gravity[2] = (event.values[2] * 0.1f) + (this.activity.gravity[2] * 0.9f);
        this.activity.linearAcceleration[0] = event.values[0] - this.activity.gravity[0];
        this.activity.linearAcceleration[1] = event.values[1] - this.activity.gravity[1];
        this.activity.linearAcceleration[2] = event.values[2] - this.activity.gravity[2];
        // Fires when the summed absolute axes exceed 22 and more than 300 ms have passed since the
        // last shake. For example, 12 + 8 + 3 = 23 fires, but a second spike 200 ms later does
        // not.
        if (Math.abs(this.activity.linearAcceleration[0]) + Math.abs(this.activity.linearAcceleration[1]) + Math.abs(this.activity.linearAcceleration[2]) > 22.0f && System.currentTimeMillis() - this.activity.lastShakeTime > 300) {
            this.activity.app.trace(">>>>> shake !!");
            this.activity.lastShakeTime = System.currentTimeMillis();
            this.activity.runOnUiThread(new ShakeCallbackRunnable(this));
        }
    }
}
