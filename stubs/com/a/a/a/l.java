// Stand-in for the pull-to-refresh library's refresh listener type (named l in the app's code).
package com.a.a.a;

public interface l {

	void a(e refreshView);
}
