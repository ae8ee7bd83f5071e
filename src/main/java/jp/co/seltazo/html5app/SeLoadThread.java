/*
 * Runs loadSoundEffects on the params' list off the calling thread, then calls the page's SE
 * success hook on a zero result or its error hook otherwise.
 */
package jp.co.seltazo.html5app;

import org.json.JSONArray;
import org.json.JSONObject;

class SeLoadThread extends Thread {
	JSONObject params;
	final private WebActivity activity;
	
	public SeLoadThread(WebActivity activity, JSONObject params) {
		super();
		this.activity = activity;
		this.params = params;
	}
	
	public void run() {
		// Starts at 4, so a missing list or any exception still ends in the error hook with code
		// 4.
		int result = 4;
		
		try {
			JSONArray list = params.getJSONArray("list");
			result = activity.app.activity.loadSoundEffects(list, activity.soundBase);			
		} catch (Exception e) {};
		
		String js;
		if (result == 0) {
			js = "javascript:applican.gamesound._loadSESuccess();";
		} else {
			js = "javascript:applican.gamesound._loadSEError({code:" + result + ", message:''});";
		}
		activity.loadJavascript(js);
		
	}
}
