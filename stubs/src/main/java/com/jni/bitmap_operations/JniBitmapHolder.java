// Stand-in for com.jni.bitmap_operations.JniBitmapHolder, a native bitmap store and scaler: the
// same calls, done in Java with android.graphics. _handler is the stored bitmap (null when none),
// freeBitmap() frees it; cropLeft, cropTop, cropWidth and cropHeight hold the crop rectangle a
// caller hands over.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    public Stored _handler;
    public int cropLeft;
    public int cropTop;
    public int cropWidth;
    public int cropHeight;

    /** How the stored bitmap is scaled. */
    public enum ScaleMethod {
        NearestNeighbour, BilinearInterpolation
    }

    /** Bitmap data held by the holder. */
    public static final class Stored {
        Bitmap bitmap;

        Stored(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public Stored jniStoreBitmapData(Bitmap bitmap) {
        return bitmap == null ? null : new Stored(bitmap);
    }

    public void jniScaleBIBitmap(Stored stored, int width, int height) {
        stored.bitmap = Bitmap.createScaledBitmap(stored.bitmap, width, height, true);
    }

    public void jniScaleNNBitmap(Stored stored, int width, int height) {
        stored.bitmap = Bitmap.createScaledBitmap(stored.bitmap, width, height, false);
    }

    public Bitmap jniGetBitmapFromStoredBitmapData(Stored stored) {
        return stored.bitmap;
    }

    public void freeBitmap() {
        _handler = null;
    }
}
