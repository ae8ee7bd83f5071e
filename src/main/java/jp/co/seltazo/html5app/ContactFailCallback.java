package jp.co.seltazo.html5app;

class ContactFailCallback implements Runnable {
  final ContactSyncThread syncThread;

  ContactFailCallback(ContactSyncThread syncThread) {
    this.syncThread = syncThread;
  }

  @Override
  public void run() {
    try {
      String url = "javascript:" +
          "applican._failCallback(" +
          syncThread.callbackId +
          ", {code:20});";
      syncThread.activity.loadJavascript(url);
    } catch(Exception e) {}
  }
}
