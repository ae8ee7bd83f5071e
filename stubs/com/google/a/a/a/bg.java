// Stand-in for the analytics library's tracker (named bg in the app's code): each hit it sends is
// kept by the library (ak.hits).
package com.google.a.a.a;

public class bg {

	private final ak library;
	private final String trackingId;

	bg(ak library, String trackingId) {
		this.library = library;
		this.trackingId = trackingId;
	}

	public void a(String category, String action, String label, Long value) {
		library.hits.add(trackingId + " event " + category + " " + action + " " + label + " " + value);
	}

	public void a(String view) {
		library.hits.add(trackingId + " view " + view);
	}

	public void a() {
	}
}
