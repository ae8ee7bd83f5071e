// Stand-in for the analytics library's dispatch manager (named r in the app's code): it keeps the
// dispatch period it is given.
package com.google.a.a.a;

public class r {

	private static final r INSTANCE = new r();

	/** seconds between dispatches of the hits */
	public int dispatchPeriod;

	public static r a() {
		return INSTANCE;
	}

	public void a(int dispatchPeriod) {
		this.dispatchPeriod = dispatchPeriod;
	}
}
