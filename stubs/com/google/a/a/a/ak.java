// Stand-in for the analytics library's entry point (named ak in the app's code): it hands out
// trackers and keeps the hits they send, in order (nothing leaves the device), for tests to read.
package com.google.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ak {

	private static final ak INSTANCE = new ak();

	/** the hits sent: "TRACKING_ID view NAME" or "TRACKING_ID event CATEGORY ACTION LABEL VALUE" */
	public final List<String> hits = new ArrayList<String>();

	public static ak a(Context context) {
		return INSTANCE;
	}

	public bg a(String trackingId) {
		return new bg(this, trackingId);
	}

	public void a(bg tracker) {
	}
}
