/*
 * Tells page script that a contact save failed, passing the save thread's callback id and an error
 * object with code 20.
 */
package jp.co.seltazo.html5app;

class ContactFailCallback implements Runnable {
  final ContactSaveThread saveThread;

  ContactFailCallback(ContactSaveThread saveThread) {
    this.saveThread = saveThread;
  }

  @Override
  public void run() {
    // Any exception is dropped silently.
    try {
      String url = "javascript:" +
          "applican._failCallback(" +
          saveThread.callbackId +
          ", {code:20});";
      saveThread.activity.loadJavascript(url);
    } catch(Exception e) {}
  }
}
