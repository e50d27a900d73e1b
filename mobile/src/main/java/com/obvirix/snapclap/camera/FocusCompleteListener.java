/*
 * Auto-focus callback that takes a picture only if the preview still has focusRequested set.
 */
package com.obvirix.snapclap.camera;

import android.hardware.Camera;

/**
 * Called after auto-focus has finished
 */
final class FocusCompleteListener implements Camera.AutoFocusCallback {

    final CameraPreview preview;

    FocusCompleteListener(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera c) {
        // The success flag is ignored, so even a failed focus leads to a capture.
        if (preview.focusRequested) {
            preview.takePicture(true);
        }
    }
}
