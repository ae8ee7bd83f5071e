/*
 * Receives battery broadcasts and reports the level and charging state to the page's battery event
 * handler.
 */
package jp.co.seltazo.html5app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
    final WebActivity activity;

    BatteryReceiver(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            // A missing extra defaults to 0, which falls into the critical band below.
            int level = intent.getIntExtra("level", 0);
            int plugged = intent.getIntExtra("plugged", 0);
            try {
                // Level 10 or below maps to batterycritical, 11 to 20 to batterylow, anything
                // higher to batterystatus. For example, level 15 on USB sends ('batterylow', 15,
                // true); any plugged value other than AC or USB reports false.
                this.activity.loadJavascript("javascript:applican.event._battery('" + (level <= 10 ? "batterycritical" : level <= 20 ? "batterylow" : "batterystatus") + "', " + level + ", " + ((plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) ? true : false) + ");");
            }
            catch(Exception e) {
            }
        }
    }
}
