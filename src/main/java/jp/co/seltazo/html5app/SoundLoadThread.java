/*
 * Loads one sound off the main thread: builds a MediaPlayer for the params' src and stores a
 * SoundHolder under the params' id in activity.soundMap. Outcomes reach the page as scripts
 * wrapped in the small callback runnables and posted to activity.handler: a created player yields
 * a duration success and then a status_change, while no player or an exception yields a failure.
 */
package jp.co.seltazo.html5app;

import android.media.MediaPlayer;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

class SoundLoadThread extends Thread {
	JSONObject params;
	URL baseUrl;
	long callbackId;
	final WebActivity activity;

	public SoundLoadThread(WebActivity activity, int callbackId, JSONObject params, URL baseUrl) {

		super();
		this.activity = activity;
		this.callbackId = callbackId;
		this.params = params;
		this.baseUrl = baseUrl;

	}
	
	public void run() {
		try {
			int id = params.getInt("id");
			String src = params.getString("src");
			// Sources starting with http, which covers https, or file are kept; others resolve
			// against baseUrl, so a base ending /app/index.html and src se/a.mp3 give a path
			// ending /app/se/a.mp3.
			if (!(src.startsWith("http") || src.startsWith("file"))) {
				src = new URL(baseUrl, src).toString();
			}
			MediaPlayer mp;
			try {
				mp = MediaPlayer.create(activity.instance, Uri.parse(src));
			} catch (Exception e) {
				JSONObject rtn = new JSONObject();
				try {
					rtn.put("code", 0);
					rtn.put("message", e.getMessage());
				} catch (Exception ee) {};
				String js = "javascript:applican._failCallback(" + callbackId + ", " + rtn.toString() + ");";
				activity.handler.post(new PlayerErrorCallback(this, js));
				return;
			}
			SoundHolder sound = new SoundHolder(activity);
			sound.params = params;
			sound.callbackId = callbackId;
			sound.source = src;
			// MediaPlayer.create returns null when it cannot create the player, and that case
			// takes the no-data branch.
			if (mp != null) {
				sound.player = mp;
				sound.ready = true;
				long duration = mp.getDuration();
				{
					JSONObject rtn = new JSONObject();
					try {
						rtn.put("status", "success");
						rtn.put("duration", duration);
					} catch (Exception e) {};
					String js = "javascript:applican._successCallback(" + callbackId + ", " + rtn.toString() + ", true);";
					activity.handler.post(new DurationCallback(this, js));
				}
				
				// Both posts share one handler, so the duration script runs first; the pause
				// spaces the two posts by 100 ms.
				try { Thread.sleep(100); } catch (Exception e) {};
				{
					JSONObject rtn = new JSONObject();
					try {
						rtn.put("status", "status_change");
						rtn.put("code", 1);
					} catch (Exception e) {}
					String js = "javascript:applican._successCallback(" + sound.callbackId + ", " + rtn.toString() + ", true);";
					activity.handler.post(new StatusChangeCallback(this, js));
				}
				
			} else {
				sound.ready = false;
				{
					JSONObject rtn = new JSONObject();
					try {
						rtn.put("code", 0);
						rtn.put("message", "no data.");
					} catch (Exception e) {};
					String js = "javascript:applican._failCallback(" + callbackId + ", " + rtn.toString() + ");";
					activity.handler.post(new NoDataCallback(this, js));
				}
			}
			// Stored even when no player exists, in which case it holds player null and ready
			// false.
			activity.soundMap.put(id,  sound);
			activity.app.trace(">>>>>>>>>>>>soundMap " + activity.soundMap.size());
		} catch (Exception e) {
			activity.handler.post(new PlayerErrorCallback(this, "javascript:applican._failCallback(" + callbackId + ", {\"code\":0,\"message\":" + JSONObject.quote(e.getMessage()) + "});"));
		};
	}
}
