/*
 * Pairs one project JSON object with the debug activity as a single list item value.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

// プロジェクトのエントリー
public class DebugProjectEntry {

	final DebugActivity debugActivity;
	public JSONObject json;

	public DebugProjectEntry(DebugActivity debugActivity, JSONObject json) {
		this.debugActivity = debugActivity;
		this.json = json;
	}
}
