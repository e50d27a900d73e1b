/*
 * Keeps a process-wide least-recently-used store of bitmaps keyed by integer id. Its limit is an
 * eighth of the heap in kilobytes, matching the kilobyte sizes that BitmapLruCache reports.
 */
package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public final class BitmapCache {

    private static final LruCache<Integer, Bitmap> bitmapCache;

    static {
        final long mem = Runtime.getRuntime().maxMemory();
        final int memoryKBytes = (int) (mem / 1024L);
        // For example, a 256 MB max heap gives 262144 kB, and an eighth of that is a 32768 kB
        // limit.
        final int partialMemoryKBytes = memoryKBytes / 8;
        Log.v("ImageCache2", "MEMORY [kB] = " + partialMemoryKBytes);
        bitmapCache = new BitmapLruCache(partialMemoryKBytes);
    }

    public static void cacheBitmap(final int id, final Bitmap bitmap) {
        // The first bitmap stored for an id wins, and later ones for the same id are dropped. The
        // lookup also marks that entry as recently used.
        if (getCachedBitmap(id) == null) {
            bitmapCache.put(id, bitmap);
        }
    }

    public static Bitmap getCachedBitmap(final int id) {
        return bitmapCache.get(id);
    }

    public static void clearCache() {
        bitmapCache.evictAll();
    }

}
