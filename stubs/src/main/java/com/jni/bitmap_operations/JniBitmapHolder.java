// Stand-in for com.jni.bitmap_operations.JniBitmapHolder, a native bitmap store and scaler: the
// same calls, done in Java with android.graphics. a is the stored bitmap (null when none), a()
// frees it; c, d, e, f hold the crop rectangle a caller hands over (left, top, width, height).
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    public Stored a;
    public int c;
    public int d;
    public int e;
    public int f;

    /** The configured scale method: 1 bilinear, 2 nearest neighbour (1 + its index in com.jni.bitmap_operations.a_2.a). */
    public static final class a_2 {
        public static int a = 1;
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

    public void a() {
        a = null;
    }
}
