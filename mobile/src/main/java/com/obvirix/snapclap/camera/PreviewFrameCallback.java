/*
 * Receives one-shot preview frames and, when the consumer is busy or Cloud Vision is on, queues a
 * PreviewFrameTask with the shared decode buffer and frame timing; otherwise the frame is dropped
 * with a log entry.
 */
package com.obvirix.snapclap.camera;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;


final class PreviewFrameCallback implements Camera.PreviewCallback
{
    final CameraPreview preview;

    @Override
	public final void onPreviewFrame( final byte[] data, final Camera cam )
    {
        if( preview.wear != null )
        {
            if( preview.wear.isBusy() || preview.cloudVisionEnabled ) {
                final CameraPreview.PreviewFrameTask task = preview.new PreviewFrameTask();
                // On the serial executor, frames are decoded strictly in order, which keeps the
                // shared timing and buffer consistent.
                if( CameraPreview.hasExecutorApi )
                    task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, data, CameraPreview.previewBuffer, CameraPreview.frameTiming );
                else
                    task.execute( data, CameraPreview.previewBuffer, CameraPreview.frameTiming );
                return;
            }
        }
        Log.v( "CameraPreview", "No Acra APP - preview ignored" );
    }

    PreviewFrameCallback( final CameraPreview cameraPreview ) {
        preview = cameraPreview;
    }
}
