package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obvirix.snapclap.gallery.PhotoGallery;

/**
 * Background task that decodes the most recent gallery image and scales it to two thirds of its
 * size. It then recycles both bitmaps and returns null.
 */
final class SecondBitmapTask extends AsyncTask<Object, Void, Object> {

    SecondBitmapTask() {
    }

    @Override
    protected final Object doInBackground(final Object... params) {

        final String filename = PhotoGallery.getLastImagePath();
        BitmapUtils.logDebug("Read 2nd Bitmap ".concat(String.valueOf(filename)));
        if (null != filename) {
            final Bitmap photo = BitmapUtils.loadFileBitmap(filename, 0);
            Bitmap scaledBitmap;
            if (null != photo) {

                // For example, a 3000 by 2000 photo becomes 2000 by 1333, since the int cast
                // truncates.
                final int width = (int) (photo.getWidth() / 1.5f);
                final int height = (int) (photo.getHeight() / 1.5f);
                scaledBitmap = BitmapUtils.scaleBitmap(photo, width, height);
                if (null != scaledBitmap) {
                    scaledBitmap.recycle();
                }
                photo.recycle();
            }
        }

        return null;
    }
}
