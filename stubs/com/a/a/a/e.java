// Stand-in for the pull-to-refresh library's menu item type (named e in the app's code).
package com.a.a.a;

public interface e {
}
