/*
 * Relays Bluetooth discovery broadcasts to the page. Each found device is traced, turned into a
 * JSON object, appended to the activity's discoveredDevices array and sent on its own. When
 * discovery finishes, the whole accumulated array is sent. Any other action is reported as an
 * error that carries the action name.
 */
package jp.co.seltazo.html5app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final WebActivity activity;

    BluetoothDiscoveryReceiver(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
            // Builds one colon-separated trace line of name, device class, address and bond state.
            String log = "Name : " + bluetoothDevice.getName() + ":";
            log = log + "Device Class : " + bluetoothDevice.getBluetoothClass().getDeviceClass() + ":";
            log = log + "MAC Address : " + bluetoothDevice.getAddress() + ":";
            log = log + "State : " + bluetoothDevice.getBondState() + ":";
            this.activity.app.trace(log);
            JSONObject j = new JSONObject();
            try {
                j.put("name", bluetoothDevice.getName());
                j.put("address", bluetoothDevice.getAddress());
                j.put("deviceClass", bluetoothDevice.getBluetoothClass().getDeviceClass());
                j.put("state", bluetoothDevice.getBondState());
                // Appended, so the finished callback receives every device added so far.
                this.activity.discoveredDevices.put(j);
            } catch(Exception e) {
            }
            // Sent even if a put failed; in that case the object holds only the fields added
            // before the failure.
            this.activity.loadJavascript("javascript:applican.bluetooth._discoverDiscovered(" + j.toString() + ");");
            return;
        }
        if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            this.activity.app.trace(">>>action: ACTION_DISCOVERY_FINISHED");
            this.activity.loadJavascript("javascript:applican.bluetooth._discoverFinished(" + this.activity.discoveredDevices.toString() + ");");
        } else {
            this.activity.app.trace(">>>action:" + action);
            // The action string is embedded inside single quotes in the generated script.
            this.activity.loadJavascript("javascript:applican.bluetooth._discoverError({code:'UNKNOWN_ERROR', message:'action:" + action + "'});");
        }
    }
}
