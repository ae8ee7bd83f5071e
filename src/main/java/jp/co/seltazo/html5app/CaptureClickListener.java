/*
 * Takes a picture with the overlay's camera on each tap and hands the JPEG to the overlay's
 * picture callback.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class CaptureClickListener implements View.OnClickListener {
  final CaptureOverlay overlay;
  
  CaptureClickListener(CaptureOverlay o) {
    overlay = o;
  }
  
  public void onClick(View view) {
    overlay.camera.takePicture(null, null, overlay.pictureCallback);
  }
}
