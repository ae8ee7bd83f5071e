/*
 * Runnable that SoundLoadThread posts to run the status_change success script after the duration
 * script.
 */
package jp.co.seltazo.html5app;

class StatusChangeCallback implements Runnable {
	final SoundLoadThread owner;
	final String script;
	
	StatusChangeCallback(SoundLoadThread owner, String script) {
		super();
		this.owner = owner;
		this.script = script;
	}
	
	@Override
	public void run() {
		owner.activity.loadJavascript(script);
	}
}
