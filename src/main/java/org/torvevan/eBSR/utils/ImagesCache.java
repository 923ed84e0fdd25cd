package org.torvevan.eBSR.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of the room maps, keyed by their file path. It holds up to an eighth of the
 * memory the app may use.
 */
public class ImagesCache {
    private static ImagesCache instance;
    private LruCache<String, Bitmap> imagesWarehouse;

    public static ImagesCache getInstance() {
        if (instance == null) {
            instance = new ImagesCache();
        }
        return instance;
    }

    public void initializeCache() {
        // Sizes are counted in KB
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        imagesWarehouse = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * A null bitmap (a map file that could not be read) is not stored, as LruCache refuses it.
     */
    public void addImageToWarehouse(String key, Bitmap bitmap) {
        if (bitmap != null) {
            imagesWarehouse.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss.
     */
    public Bitmap getImageFromWarehouse(String key) {
        return imagesWarehouse.get(key);
    }

    public void removeImageFromWarehouse(String key) {
        imagesWarehouse.remove(key);
    }

    public void clearCache() {
        imagesWarehouse.evictAll();
    }
}
