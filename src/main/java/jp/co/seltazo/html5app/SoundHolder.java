/*
 * Per-sound record that SoundLoadThread fills and stores in the activity's soundMap, holding the
 * player, its source, the request params and the callback id.
 */
package jp.co.seltazo.html5app;

import android.media.MediaPlayer;

import org.json.JSONObject;

class SoundHolder {
	public long callbackId;
	public MediaPlayer player;
	public JSONObject params;
	public String source;
	public boolean playing;
	public boolean paused;
	public boolean ready;
	public String tag;
	
	final WebActivity activity;
	
	SoundHolder(WebActivity activity) {
		this.activity = activity;
		this.playing = false;
		this.paused = false;
		// ready starts true; SoundLoadThread sets it false when no player was created.
		this.ready = true;
		this.player = null;
		this.source = null;
		this.tag = "";
	}
}
