package jp.co.seltazo.html5app;

import android.hardware.Camera;

/**
 * Preview frames are accepted and dropped.
 */
class CameraPreviewCallback2 implements Camera.PreviewCallback {
    final CameraPreviewCallback holder;

    CameraPreviewCallback2(CameraPreviewCallback cpc) {
        this.holder = cpc;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }
}
