/*
 * Holds a process-wide LRU memory cache of bitmaps keyed by string and shared by the loader
 * classes. Its capacity is one eighth of the heap limit, counted in kilobytes. setUp must run
 * before add or get, because the cache is created there on first call.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ASBmpImageCache {

    private static ASBmpImageCache instance = null;
    private LruCache<String, Bitmap> lruCache;

    protected ASBmpImageCache() {
    }

    public static ASBmpImageCache getInstance() {
        if (instance == null) {
            instance = new ASBmpImageCache();
        }
        return instance;
    }

    public void setUp() {
        if (lruCache == null) {
            // Get max available memory in kilobytes, the unit used by sizeOf
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of available memory for this memory cache
            int cacheSize = maxMemory / 8;

            lruCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // E.g. a 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        lruCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return lruCache.get(key);
    }
}
