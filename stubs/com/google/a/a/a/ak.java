// Stand-in for the analytics library's entry point (named ak in the app's code): it hands out
// trackers that send nothing.
package com.google.a.a.a;

import android.content.Context;

public class ak {

	private static final ak INSTANCE = new ak();

	public static ak a(Context context) {
		return INSTANCE;
	}

	public bg a(String trackingId) {
		return new bg();
	}

	public void a(bg tracker) {
	}
}
