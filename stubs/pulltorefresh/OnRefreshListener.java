// Stand-in for the pull-to-refresh library's refresh listener type.
package pulltorefresh;

public interface OnRefreshListener {

	void onRefresh(PullToRefreshView refreshView);
}
