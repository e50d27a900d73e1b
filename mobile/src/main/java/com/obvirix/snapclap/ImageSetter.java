package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Posts a decoded bitmap into a holder's ImageView and sizes the view to match the bitmap.
 */
final class ImageSetter implements Runnable {
    final ImagePagerAdapter.ViewHolder holder;
    final Bitmap bitmap;
    final boolean keepBitmap;

    ImageSetter(ImagePagerAdapter.ViewHolder holder, Bitmap bitmap, boolean keepBitmap) {
        this.holder = holder;
        this.bitmap = bitmap;
        this.keepBitmap = keepBitmap;
    }

    @Override
    public final void run() {
        // The layout params must be updated before the swap, so the view is measured at the new
        // bitmap size.
        holder.params.width = bitmap.getWidth();
        holder.params.height = bitmap.getHeight();
        holder.imageView.setLayoutParams(holder.params);
        Bitmap old = null;
        final Drawable drawable = holder.imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            old = ((BitmapDrawable) drawable).getBitmap();
        }
        holder.imageView.setImageBitmap(bitmap);
        // The previous bitmap either goes back to the shared pool for reuse or is recycled. It
        // must not be reused after recycle, so the bitmap being set and one the cache still holds
        // are kept.
        if (old != null && old != bitmap && !ImageCache2.holds(old)) {
            if (keepBitmap)
                ImageDetailActivity.bitmapPool.releaseToPool(old);
            else
                old.recycle();
        }
        holder.imageView.setVisibility(View.VISIBLE);
    }
}
