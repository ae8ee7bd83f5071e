/*
 * Camera preview callback that drops each frame; PreviewSurfaceCallback installs it when the
 * surface is created and after each preview restart.
 */
package jp.co.seltazo.html5app;

import android.hardware.Camera;

/**
 * Preview frames are accepted and dropped.
 */
class NoOpPreviewCallback implements Camera.PreviewCallback {
    final PreviewSurfaceCallback owner;

    NoOpPreviewCallback(PreviewSurfaceCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }
}
