/*
 * Builds the device description JSON and hands it to the page's init success callback, marking the
 * activity initialized just before the call. DeviceInfoThread posts it to the activity's handler.
 */
package jp.co.seltazo.html5app;

import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;

class DeviceInfoRunnable implements Runnable {
    final DeviceInfoThread task;

    DeviceInfoRunnable(DeviceInfoThread task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            JSONObject j = new JSONObject();
            j.put("name", Build.DEVICE);
            j.put("platform", "Android");
            j.put("uuid", this.task.activity.app.uuid);
            // Upper-cased copy of the same id, using the English locale so case mapping does not
            // depend on the device language.
            j.put("uuid_rfc4122", this.task.activity.app.uuid.toUpperCase(Locale.ENGLISH));
            j.put("version", Build.VERSION.RELEASE);
            j.put("applican", AppConfig.appVersion);
            j.put("applican_num", AppConfig.engineVersion);
            String pname = this.task.activity.instance.getPackageName();
            // Reports simulator only for that exact package name; a null name counts as product.
            j.put("applican_type", pname != null && pname.equals("com.applican.simulator") ? "simulator" : "product");
            j.put("package_name", pname);
            // Set before the script call, so it stays true even if loading the script throws.
            this.task.activity.initialized = true;
            this.task.activity.loadJavascript("javascript:applican._applicanInitSuccess(" + j.toString() + ");");
        }
        catch(Exception e) {
        }
    }
}
