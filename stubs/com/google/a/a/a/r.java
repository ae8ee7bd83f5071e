// Stand-in for the analytics library's dispatch manager (named r in the app's code).
package com.google.a.a.a;

public class r {

	private static final r INSTANCE = new r();

	public static r a() {
		return INSTANCE;
	}

	public void a(int dispatchPeriod) {
	}
}
