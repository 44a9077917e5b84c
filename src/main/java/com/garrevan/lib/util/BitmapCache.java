package com.garrevan.lib.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps by file name, at most an eighth of the VM's memory; the least
 * recently used bitmaps go first.
 */
public class BitmapCache {

	private static BitmapCache instance;

	private final LruCache<String, Bitmap> cache;

	private BitmapCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public static synchronized BitmapCache instance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/** A null bitmap or key is not cached. */
	public void addCacheBitmap(Bitmap bitmap, String key) {
		if (bitmap != null && key != null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap getBitmap(String key) {
		return key == null ? null : cache.get(key);
	}
}
