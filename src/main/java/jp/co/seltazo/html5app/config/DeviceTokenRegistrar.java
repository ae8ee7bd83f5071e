/*
 * Sends a device token to the configured registration URL on its own thread. Once the server
 * replies with text starting with OK, it records in preferences whether the token was sent as
 * enabled.
 */
package jp.co.seltazo.html5app.config;

import jp.lantemex.DialogUtils;
import jp.lantemex.ImageDownloader;

class DeviceTokenRegistrar extends Thread {
    final AppController controller;

    String appName;
    String deviceToken;
    /**
     * Chooses which value, YES or NO, is stored after a successful reply.
     */
    boolean enabled;


    public DeviceTokenRegistrar(AppController controller, String appName, String deviceToken, boolean enabled) {
        this.controller = controller;
        this.appName = appName;
        this.deviceToken = deviceToken;
        this.enabled = enabled;
    }

    public void run() {
        try{
            String url = AppConfig.registerUrl;
            // Joins with & when registerUrl already has a ? after its first character, and
            // otherwise starts the query with ?; for example, reg?a=1 becomes
            // reg?a=1&user_id=dummy&device_token=...
            if (AppConfig.registerUrl.indexOf("?") > 0) {
                url += "&user_id=dummy&device_token=" + this.deviceToken + "&target=android&uuid=" + this.controller.uuid;
            } else
                url += "?user_id=dummy&device_token=" + this.deviceToken + "&target=android&uuid=" + this.controller.uuid;
            if(AppConfig.appMode.equals("demo")) {
            }

            controller.trace(url);
            byte[] response = ImageDownloader.downloadBytes(url);
            String result = new String(response);
            this.controller.trace(result);

            // Any other reply, or any exception such as a failed download, leaves the preference
            // unchanged and is ignored.
            if ((result != null) && (result.startsWith("OK")) ) {
                if (this.enabled){
                    DialogUtils.writePreference(this.controller.activity, "send_device_token", "YES");
                }else
                    DialogUtils.writePreference(this.controller.activity, "send_device_token", "NO");
            }
        }catch(Exception e)
        {

        }

    }
}
