package com.obvirix.snapclap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * Process-wide bitmap cache keyed by pager position, not by file, so a delete empties it and a
 * rotation replaces its position's entry.
 */
public class ImageCache2 {

	private static final LruCache<Integer, Bitmap> sLruCache;
	static {
		// Converted to kilobytes so the limit and sizeOf share one unit; for example a 64 MB heap
		// gives 65536 kB, so the cache holds 8192 kB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		Log.v("ImageCache2", "MEMORY [kB] = " + Integer.toString(cacheSize));

		sLruCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap == null ? 0 : bitmap.getRowBytes()
						* bitmap.getHeight() / 1024;
			}
		};
	}

	private ImageCache2() {
	}

	public static void setImage(int key, Bitmap bitmap) {
		// The first bitmap stored for a key is kept, so a later call with the same key is ignored
		// until the entry is evicted or cleared.
		if (getImage(key) == null) {
			sLruCache.put(key, bitmap);
		}
	}

	public static Bitmap getImage(int key) {
		return sLruCache.get(key);
	}

	public static void removeImage(int key) {
		sLruCache.remove(key);
	}

	public static boolean holds(Bitmap bitmap) {
		return sLruCache.snapshot().containsValue(bitmap);
	}

	public static void clearAll() {
		sLruCache.evictAll();
	}
}
