/*
 * Runnable that SoundLoadThread posts when no player could be created, running the given failure
 * script.
 */
package jp.co.seltazo.html5app;

class NoDataCallback implements Runnable {
	final SoundLoadThread owner;
	final String script;
	
	NoDataCallback(SoundLoadThread owner, String script) {
		super();
		this.owner = owner;
		this.script = script;
	}
	
	@Override
	public void run() {
		owner.activity.loadJavascript(script);
	}
}
