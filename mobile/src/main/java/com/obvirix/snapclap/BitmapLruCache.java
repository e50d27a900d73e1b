package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

final class BitmapLruCache extends LruCache<Integer, Bitmap> {

    BitmapLruCache(final int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected final int sizeOf(final Integer key, final Bitmap bitmap) {
        // Reports bytes while the cache limit is set in kilobytes, so the cache holds fewer
        // bitmaps than the limit suggests.
        return (bitmap == null) ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
