package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

final class BitmapLruCache extends LruCache<Integer, Bitmap> {

    BitmapLruCache(final int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected final int sizeOf(final Integer key, final Bitmap bitmap) {
        // Reports kilobytes, the unit the cache limit is set in.
        return (bitmap == null) ? 0 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
