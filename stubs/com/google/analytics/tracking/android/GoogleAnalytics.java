// Stand-in for the analytics library's class of that name: it hands out trackers and keeps the
// hits they send, in order (nothing leaves the device), for tests to read.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	/** the hits sent: "TRACKING_ID view NAME" or "TRACKING_ID event CATEGORY ACTION LABEL VALUE" */
	public final List<String> hits = new ArrayList<String>();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public void closeTracker(Tracker tracker) {
	}
}
