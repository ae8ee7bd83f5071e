/*
 * Runnable that hides the owning thread's debug activity message and then shows a network-error
 * alert, with an empty title, on that activity.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

class HideThenShowNetworkErrorRunnable implements Runnable {
    final ProjectListThread owner;

    HideThenShowNetworkErrorRunnable(ProjectListThread thread) {
        this.owner = thread;
    }

    public void run() {
        this.owner.debugActivity.hideMessage();
        DialogUtils.showAlert(this.owner.debugActivity.activity, "", this.owner.debugActivity.getResources().getString(R.string.LabelNetworkerror));
    }
}
