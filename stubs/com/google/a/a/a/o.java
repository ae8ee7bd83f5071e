// Stand-in for the analytics library's exception reporter (named o in the app's code): it
// reports nothing and passes each uncaught exception on to the handler it wraps.
package com.google.a.a.a;

import android.content.Context;

public class o implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler next;

	public o(bg tracker, r manager, Thread.UncaughtExceptionHandler next, Context context) {
		this.next = next;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (next != null) {
			next.uncaughtException(thread, e);
		}
	}
}
