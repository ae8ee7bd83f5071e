/*
 * Handles push callbacks from the GCM client library for the sender ID in AppConfig. An incoming
 * message becomes a status-bar notification that opens MainActivity, with the message's uri extra
 * passed on as url. A new registration ID is saved to the gcm_id preference and marked as
 * registered on server, and then AppController is asked to register the device token. Errors and
 * unregistrations are only written to a preference.
 */
package com.telrirex.premium.appli.lien;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.AppController;
import jp.lantemex.DialogUtils;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
		super(AppConfig.gcmSenderId);
	}

	/**
	 * 通知
	 * 
	 * @param context コンテキスト
	 * @param message メッセージ
	 * @param url リンクURL
	 */
	@SuppressWarnings("deprecation")
	private static void showNotification(final Context context, final String message, final String url) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String applicationName = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands this intent to it
		// instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("start_param", "FromNotification");
		if (url != null) {
			notificationIntent.putExtra("url", url);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes every push rewrite the extras of one
		// shared PendingIntent, so an older notification would open with the latest url.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(message)
				.setContentTitle(applicationName).setContentText(message).setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		try {
			// The fixed ID 0 makes each push replace the previous notification; posting failures
			// are ignored.
			manager.notify(0, notification);
		} catch (Exception e) {
		}
	}
	
	/**
	 * エラートレース
	 * 
	 * @param context コンテキスト
	 * @param error エラー内容
	 */
	private void logError(final Context context, final String error) {
		try {
			// Every error goes under the one key GCMIntentService; a failing write is ignored.
			DialogUtils.writePreference(context, "GCMIntentService", error);
		} catch (Exception e) {
		}
	}
	
    @Override
    protected void onMessage(final Context context, final Intent intent) {
		String message = intent.getStringExtra("message");
		// The link is read from the uri extra; if it is absent, no url extra is added to the
		// launch intent.
		String url = intent.getStringExtra("uri");
		showNotification(context, message, url);
    }
 
    @Override
    public void onError(final Context context, final String errorId) {
		logError(context, "onError:" + errorId);
    }
 
    @Override
    public void onRegistered(final Context context, final String registrationId) {
    	// A null or empty ID is ignored, and no saved state changes.
    	if (registrationId == null || registrationId.length() <= 0) {
    		return;
    	}
		DialogUtils.writePreference(context, "gcm_id", registrationId);
		if (!GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		try {
			// Failures of the token upload are swallowed and not retried here.
			AppController.getInstance().registerDeviceToken();
		} catch (Exception e) {
		}
    }
    
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
		logError(context, "onUnregistered:" + registrationId);
    }
    
}
