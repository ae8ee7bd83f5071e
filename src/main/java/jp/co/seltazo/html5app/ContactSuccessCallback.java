package jp.co.seltazo.html5app;

class ContactSuccessCallback implements Runnable {
  final ContactSyncThread syncThread;

  ContactSuccessCallback(ContactSyncThread syncThread) {
    this.syncThread = syncThread;
  }

  @Override
  public void run() {
    try {
      String url = "javascript:" +
          "applican._successCallback(" +
          syncThread.callbackId +
          ", null);";
      syncThread.activity.loadJavascript(url);
    } catch(Exception e) {}
  }
}
