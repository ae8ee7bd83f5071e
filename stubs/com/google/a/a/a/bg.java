// Stand-in for the analytics library's tracker (named bg in the app's code): sends nothing.
package com.google.a.a.a;

public class bg {

	public void a(String category, String action, String label, Long value) {
	}

	public void a(String view) {
	}

	public void a() {
	}
}
