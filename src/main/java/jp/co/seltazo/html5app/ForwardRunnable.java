package jp.co.seltazo.html5app;

/**
 * showProjectsを実行するRunnable
 * run on UI thread
 */
class ForwardRunnable implements Runnable {

	final ProjectListThread owner;

	ForwardRunnable(ProjectListThread owner) {
		this.owner = owner;
	}

	/*
	(non-Javadoc)
	@see java.lang.Runnable#run()
	*/
	@Override
	public void run() {
		// 次の画面を開く
		owner.debugActivity.showProjects();
	}
}
