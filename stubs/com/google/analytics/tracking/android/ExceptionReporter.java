// Stand-in for the analytics library's class of that name (the exception reporter): it reports
// nothing and passes each uncaught exception on to the handler it wraps.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler next;

	public ExceptionReporter(Tracker tracker, GAServiceManager manager, Thread.UncaughtExceptionHandler next, Context context) {
		this.next = next;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (next != null) {
			next.uncaughtException(thread, e);
		}
	}
}
