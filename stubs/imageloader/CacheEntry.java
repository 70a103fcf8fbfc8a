/*
 * Stand-in for the image loader's memory cache entry: one decoded picture.
 */
package imageloader;

import android.graphics.Bitmap;

public class CacheEntry {
    public final Bitmap bitmap;

    public CacheEntry(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
