/*
 * Keeps decoded bitmaps in memory keyed by URL. When their total byte size would go over an eighth
 * of the maximum heap, the least recently used ones are dropped.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL, holding at most an eighth of the heap.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in bytes, so the budget above is in bytes and not in entries.
            return value.getByteCount();
        }
    };

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
