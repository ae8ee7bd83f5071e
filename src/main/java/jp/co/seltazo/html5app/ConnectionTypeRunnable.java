/*
 * Classifies the active network as WIFI, CELL, NONE or UNKNOWN and tells the page when the result
 * differs from the last recorded type, following it with an online or offline event. It reads and
 * updates lastConnectionType and connectionCheckCount on the activity, which persist across the
 * runs that ConnectionCheckTask schedules.
 */
package jp.co.seltazo.html5app;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectionTypeRunnable implements Runnable {
    final ConnectionCheckTask task;

    ConnectionTypeRunnable(ConnectionCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // Stays UNKNOWN for a connected network whose type matches none of the branches below.
            String network = "UNKNOWN";
            NetworkInfo info = this.task.activity.connectivityManager.getActiveNetworkInfo();
            // Having no active network at all is reported as NONE.
            if (info == null) {
                network = "NONE";
            } else if (info.isConnected()) {
                int ntype = info.getType();
                // Ethernet is reported the same as Wi-Fi.
                if (ntype == ConnectivityManager.TYPE_ETHERNET) {
                    network = "WIFI";
                } else if (ntype == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                } else if (ntype == ConnectivityManager.TYPE_WIMAX) {
                    network = "CELL";
                } else if (ntype == ConnectivityManager.TYPE_MOBILE) {
                    network = "CELL";
                } else if (ntype == ConnectivityManager.TYPE_MOBILE_DUN) {
                    network = "CELL";
                } else if (ntype == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    network = "CELL";
                } else if (ntype == ConnectivityManager.TYPE_MOBILE_MMS) {
                    network = "CELL";
                } else if (ntype == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    network = "CELL";
                }
            } else {
                // A network that exists but is not connected counts as NONE.
                network = "NONE";
            }
            // Reports when no type is recorded yet (null) and whenever the type changes.
            if (this.task.activity.lastConnectionType == null || !(network.equals(this.task.activity.lastConnectionType))) {
                try {
                    this.task.activity.loadJavascript("javascript:applican.connection._connectionType('" + network + "');");
                    // Blocks the calling UI thread for 200 ms between the type script and the
                    // online/offline script.
                    Thread.sleep(200);
                    if (network.equals("CELL") || network.equals("WIFI")) {
                        this.task.activity.loadJavascript("javascript:applican.event._callback('online');");
                    } else {
                        // Both UNKNOWN and NONE count as offline.
                        this.task.activity.loadJavascript("javascript:applican.event._callback('offline');");
                    }
                }
                catch(Exception e) {
                }
            }
            // With the counter starting at 0 and the type at null, the type is stored only from
            // the second run on, so the first two runs both report. For example, runs 1 and 2 both
            // see WIFI and both report, while run 3 with WIFI stays silent.
            this.task.activity.connectionCheckCount++;
            if (this.task.activity.connectionCheckCount > 1) {
                this.task.activity.lastConnectionType = network;
            }
        }
        catch(Exception e) {
        }
    }
}
