// Stand-in for the analytics library's class of that name (the dispatch manager): it keeps the
// dispatch period it is given.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager INSTANCE = new GAServiceManager();

	/** seconds between dispatches of the hits */
	public int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void setDispatchPeriod(int dispatchPeriod) {
		this.dispatchPeriod = dispatchPeriod;
	}
}
