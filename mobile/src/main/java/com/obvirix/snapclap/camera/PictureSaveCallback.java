package com.obvirix.snapclap.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

import com.obvirix.snapclap.ImageFileFilter;

import java.io.File;

/**
 * Stores captured image on device.
 */
final class PictureSaveCallback implements Camera.PictureCallback {

    private ImageFileFilter fileFilter;
    
    final CameraPreview preview;
    
    PictureSaveCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        if (fileFilter == null) {
            fileFilter = new ImageFileFilter();
        }

        // Listing the album with the filter fills fileFilter.maxNumber with the highest existing
        // image number, so the new file takes the next one, e.g. 7 gives "8".
        ImageFileFilter.getAlbumDir().listFiles(fileFilter);
        File out = ImageFileFilter.getImageFile(Integer.toString(fileFilter.maxNumber + 1));
        // The task is an inner class of CameraPreview, so it is built on this preview instance.
        CameraPreview.SavePictureTask task = preview.new SavePictureTask(out);
        CameraPreview.cameraInfo.bottom = CameraPreview.cameraInfo.right + (preview.cameraId == 0 ? 0 : 1);
        if (CameraPreview.hasExecutorApi) {
            // The serial executor runs saves one after another in capture order.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data, CameraPreview.pictureBuffer, preview.galleryBtnSize);
        } else {
            task.execute(data, CameraPreview.pictureBuffer, preview.galleryBtnSize);
        }
        // The preview is only restarted when the screen stays open after capture.
        if (!preview.finishAfterCapture) {
            preview.startPreview(null);
        }
    }
}
