/*
 * Sets up the camera for a CameraPreview on a background thread. It opens the camera for the
 * preview's cameraId, reads the camera parameters and applies a flash mode. It then refreshes the
 * display rotation when needed and starts the preview on the given surface holder. Results are
 * stored in fields of the shared preview.
 */
package com.obvirix.snapclap.camera;

import android.media.ExifInterface;
import android.view.SurfaceHolder;

import com.obvirix.snapclap.AcraApplication;

/**
 * Task responsible for initializing camera object
 */
final class CameraSetupTask implements Runnable {

    final CameraPreview preview;

    final SurfaceHolder holder;

    CameraSetupTask(CameraPreview preview, SurfaceHolder holder) {
        this.preview = preview;
        this.holder = holder;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        preview.camera = CameraPreview.openCamera(preview.cameraId);
        try {
            // If the camera failed to open, the parameters are set to null rather than throwing a
            // NullPointerException.
            preview.parameters = preview.camera == null ? null : preview.camera.getParameters();
        } catch (RuntimeException e) {
            AcraApplication.logErrorWithCause("CameraPreview", "Error getting camera params " , e);
            // One retry of getParameters after the logged failure; a second failure leaves the
            // parameters unset, and setup goes on without them.
            try {
                preview.parameters = preview.camera != null ? preview.camera.getParameters() : null;
            } catch (RuntimeException retryError) {
                AcraApplication.logErrorWithCause("CameraPreview", "Error getting camera params " , retryError);
            }
        }
        // With no mode selector, the flash mode passed is "off".
        preview.applyParameters(preview.modeSelector == null ? "off" : preview.modeSelector.select(preview.getActiveFlashModes()));
        // Display rotation is recomputed only while the EXIF rotation is still undefined.
        if (CameraPreview.exifRotation == ExifInterface.ORIENTATION_UNDEFINED) {
            preview.updateDisplayRotation();
        }
        preview.startPreview(holder);
    }
}
