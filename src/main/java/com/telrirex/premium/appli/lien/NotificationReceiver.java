/*
 * Receives both the boot broadcast and scheduled local alerts, using a JSON array in the
 * localNotification preference as the list of alerts. Each entry holds alertId, fireDate in epoch
 * seconds, alertBody, uri and repeatInterval. On boot, each entry's alarm is canceled and set
 * again if its time still lies ahead. Any other intent is taken as a fired alert: it is shown as a
 * notification that opens MainActivity, then the stored list is rewritten, with the next
 * repetition of the fired alert armed and spent entries dropped.
 */
package com.telrirex.premium.appli.lien;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.lantemex.DialogUtils;

public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * このレシーバーへアラートを届けるPendingIntentを取得
	 * 
	 * @param context コンテキスト
	 * @param alertId アラートID
	 * @param alertBody アラート本文
	 * @param uri リンクURI
	 */
	public static PendingIntent buildAlertIntent(final Context context, final int alertId, final String alertBody, final String uri) {
		// The intent is explicit and has no action, which is how onReceive tells a fired alert
		// from the boot broadcast.
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra("alertId", alertId);
		intent.putExtra("alertBody", alertBody);
		intent.putExtra("uri", uri);
		// The request code is alertId. PendingIntent matching ignores extras, so any intent built
		// for the same alertId matches the scheduled one. Without FLAG_UPDATE_CURRENT, an existing
		// match keeps its old extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alertId, intent, PendingIntent.FLAG_IMMUTABLE);
		return pendingIntent;
	}
	
	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String v = intent.getAction();
		if (v != null && v.equals("android.intent.action.BOOT_COMPLETED")) {
			// Any failure, such as an entry missing a required key, stops re-arming for all
			// remaining entries.
			try {
				v = DialogUtils.readPreference(context, "localNotification");
				JSONArray jsonArray = null;
				// A missing, empty or unparsable list leaves jsonArray null, and nothing is
				// re-armed.
				if (v != null && v.length() > 0) {
					try {
						jsonArray = new JSONArray(v);
					} catch (Exception e) {
					}
				}
				if (jsonArray != null) {
					int length = jsonArray.length();
					for (int index = 0; index < length; index++) {
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						int alertId = jsonObject.getInt("alertId");
						int fireDate = jsonObject.getInt("fireDate");
						AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						// This matching PendingIntent is built only to cancel the old alarm;
						// canceling the PendingIntent itself as well lets the later
						// buildAlertIntent create a fresh one that carries this entry's extras.
						PendingIntent pendingIntent = buildAlertIntent(context, alertId, null, null);
						alarmManager.cancel(pendingIntent);
						pendingIntent.cancel();
						// fireDate is in seconds since the epoch, and only future entries are
						// re-armed; a repeating entry past its date is armed at its next time.
						String repeatInterval = jsonObject.optString("repeatInterval");
						if (repeatInterval.length() > 0 && fireDate <= (int)(System.currentTimeMillis() / 1000)) {
							fireDate = (int)DialogUtils.nextFireTime(repeatInterval, fireDate);
						}
						if (fireDate > (int)(System.currentTimeMillis() / 1000)) {
							String alertBody = jsonObject.getString("alertBody");
							String uri = jsonObject.getString("uri");
							// fireDate * 1000L widens to long before converting to milliseconds,
							// so the product cannot overflow an int.
							alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate * 1000L, buildAlertIntent(context, alertId, alertBody, uri));
						}
					}
				}
			} catch (Exception e) {
			}
		} else {
			String alertBody = intent.getStringExtra("alertBody");
			try {
				String applicationName = context.getString(R.string.app_name);
				// The current epoch second serves as both the notification ID and the request
				// code, so alerts shown in different seconds get separate notifications and launch
				// intents, while two alerts in the same second replace each other.
				int requestCode = (int)(System.currentTimeMillis() / 1000);
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.putExtra("start_param", "FromNotification");
				String url = null;
				try {
					url = intent.getStringExtra("uri");
				} catch (Exception e) {
				}
				notificationIntent.putExtra("url", url);
				int alertId = 0;
				try {
					alertId = intent.getIntExtra("alertId", 0);
				} catch (Exception e) {
				}
				// alertId is 0 when absent; it is passed to MainActivity and also used below to
				// find the stored entry.
				notificationIntent.putExtra("alertId", alertId);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification notification = new Notification.Builder(context.getApplicationContext()).setSmallIcon(R.drawable.ic_launcher).setTicker(alertBody)
						.setContentTitle(applicationName).setContentText(alertBody).setContentIntent(pendingIntent).build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_ALL;
				// The same epoch-second value is also set as the notification's number.
				notification.number = requestCode;
				manager.notify(requestCode, notification);
				v = DialogUtils.readPreference(context, "localNotification");
				JSONArray jsonArray = null;
				if (v != null && v.length() > 0) {
					try {
						jsonArray = new JSONArray(v);
					} catch (Exception e) {
					}
				}
				JSONArray savedJsonArray = new JSONArray();
				if (jsonArray != null) {
					int length = jsonArray.length();
					for (int index = 0; index < length; index++) {
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						int existsAlertId = jsonObject.getInt("alertId");
						int fireDate = jsonObject.getInt("fireDate");
						int now = (int)(System.currentTimeMillis() / 1000);
						boolean stored = false;
						// getString throws when an entry lacks repeatInterval; the outer catch
						// then abandons the rewrite, and the stored list stays as it was.
						String repeatInterval = jsonObject.getString("repeatInterval");
						if (repeatInterval != null && repeatInterval.length() > 0) {
							// nextFireTime returns seconds; a result of 0 or less makes the entry
							// count as non-repeating.
							long nextFireMillis = DialogUtils.nextFireTime(repeatInterval, fireDate) * 1000L;
							if (nextFireMillis > 0) {
								// Only the alert just shown is re-armed; the others keep their alarms.
								if (alertId == existsAlertId) {
									PendingIntent repeatPendingIntent = buildAlertIntent(context, existsAlertId, jsonObject.getString("alertBody"), jsonObject.getString("uri"));
									AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
									alarmManager.set(AlarmManager.RTC_WAKEUP, nextFireMillis, repeatPendingIntent);
								}
								// Every entry with a positive next time is kept, whether or not it
								// is the one re-armed.
								stored = true;
							}
						}
						// An entry is kept if it repeats, or if it is neither the alert just shown
						// nor past due.
						if (alertId == existsAlertId || fireDate <= now) {
							if (!stored) {
								continue;
							}
						}
						// For example, a non-repeating alert 5 that was just shown is dropped,
						// while a one-time alert 7 due tomorrow is kept unchanged.
						savedJsonArray.put(jsonObject);
					}
					// An emptied list is saved as an empty string, which the boot path treats as
					// no alerts; if the stored list could not be read, nothing is written.
					if (savedJsonArray.length() > 0) {
						DialogUtils.writePreference(context, "localNotification", savedJsonArray.toString());
					} else {
						DialogUtils.writePreference(context, "localNotification", "");
					}
				}
			} catch (Exception e) {
			}
		}
		
	}
	
}
