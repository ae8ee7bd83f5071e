// Stand-in for the analytics library's class of that name: each hit it sends is kept by the
// library (GoogleAnalytics.hits).
package com.google.analytics.tracking.android;

public class Tracker {

	private final GoogleAnalytics library;
	private final String trackingId;

	Tracker(GoogleAnalytics library, String trackingId) {
		this.library = library;
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		library.hits.add(trackingId + " event " + category + " " + action + " " + label + " " + value);
	}

	public void sendView(String appScreen) {
		library.hits.add(trackingId + " view " + appScreen);
	}

	public void close() {
	}
}
