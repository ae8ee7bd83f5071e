/*
 * Tells page script that a contact save succeeded, passing the save thread's callback id and null
 * as the result.
 */
package jp.co.seltazo.html5app;

class ContactSuccessCallback implements Runnable {
  final ContactSaveThread saveThread;

  ContactSuccessCallback(ContactSaveThread saveThread) {
    this.saveThread = saveThread;
  }

  @Override
  public void run() {
    // Any exception is dropped silently.
    try {
      String url = "javascript:" +
          "applican._successCallback(" +
          saveThread.callbackId +
          ", null);";
      saveThread.activity.loadJavascript(url);
    } catch(Exception e) {}
  }
}
