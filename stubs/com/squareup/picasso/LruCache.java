/*
 * Stand-in for the image library's memory cache: request key to decoded picture, least recently
 * used first out once the pictures pass a seventh of the heap. Used on the main thread only.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;

public class LruCache {
    public final android.util.LruCache<String, BitmapAndSize> cache;

    public LruCache(Context context) {
        // The size comes from Runtime.maxMemory and the context is ignored, whereas the real cache
        // takes a seventh of the memory class that ActivityManager reports.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 7);
        cache = new android.util.LruCache<String, BitmapAndSize>(maxBytes) {
            @Override
            protected int sizeOf(String key, BitmapAndSize value) {
                return value.bitmap.getByteCount();
            }
        };
    }

    /** One decoded picture. */
    public static class BitmapAndSize {
        public final Bitmap bitmap;

        public BitmapAndSize(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
