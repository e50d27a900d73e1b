/*
 * Methods a camera view uses to report status, preview frames, recording state and messages back
 * to its host, and to ask whether the host is busy.
 */
package com.obvirix.snapclap;

import android.graphics.Bitmap;

public interface CameraViewCallbacks {

    void showStatus(final int state, final String info );
    
    void setPreviewBitmap(final Bitmap b);
    
    void setRecording(final boolean recording);

    void showMessage(final String msg);
    
    boolean isBusy();
    
}
