package com.Zalvolio.Classes;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Implementation of a memory LRU cache to store Bitmaps for Integer keys
 *
 * Since we're storing Bitmaps, we want to limit our cache size based on the
 * memory usage, so we over-ride the sizeOf() method to provide a different
 * way to represent the size of a cache item.
 *
 * For our Bitmap LRU cache, we'll base the size of the item on the number of
 * kilobytes it takes to load the Bitmap into memory.
 */
public class BitmapCache extends LruCache<Integer, Bitmap> {
    /**
     * MEMORY_FACTOR turns bytes into kilobytes and halves them; a 64 MB heap gives a 32768 KB
     * cache limit.
     */
    private static final int KILO = 1024;
    private static final int MEMORY_FACTOR = KILO * 2;

    public BitmapCache() {
        // Cache size in kilobytes: half of the app's maximum memory
        super((int) (Runtime.getRuntime().maxMemory() / (MEMORY_FACTOR)));
    }

    @Override
    protected int sizeOf(final Integer key, final Bitmap value) {
        // Size is counted in kilobytes to match the limit, rounded down: a 100x100 ARGB_8888
        // bitmap is 400 * 100 / 1024 = 39.
        return value.getRowBytes() * value.getHeight() / KILO;
    }

}
