package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a finished thumbnail by setting the bitmap on its image view and making the view visible.
 */
final class SetImageRunnable implements Runnable {

    final ImageView imageView;
    final Bitmap bitmap;
    final GalleryGridActivity.ThumbnailTask task;

    SetImageRunnable(final GalleryGridActivity.ThumbnailTask task, final ImageView imageView,
            final Bitmap bitmap) {
        this.task = task;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }    

    @Override
    public final void run() {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
