/*
 * Plays the default notification sound the requested number of times on a background thread,
 * waiting for each play to end.
 */
package jp.co.seltazo.html5app;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

class RingtoneThread extends Thread {

  final WebActivity activity;
  int repeatCount = 1;

  public RingtoneThread(WebActivity webActivity, int repeat) {
    activity = webActivity;
    repeatCount = repeat;
  }

  public void run() {
    Uri bellUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), bellUri);
    // No ringtone available means the thread ends silently; a repeat count of zero or less plays
    // nothing.
    if (ringtone == null) {
      return;
    }
    for (int count = 0; count < repeatCount; count++) {
      ringtone.play();
      
      // Polls every 50 ms for at most 101 checks, about 5 s, so the next play starts once the tone
      // stops or after that wait.
      for (int i = 0; i <= 100; i++) {
        try {
          Thread.sleep(50);
        } catch (Exception e) {
        }

        if (!ringtone.isPlaying()) {
          break;
        }
      }
      
    }
  }
}
