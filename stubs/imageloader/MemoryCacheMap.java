/*
 * Stand-in for the image loader's memory cache map: request key to decoded picture, least recently
 * used first out once the pictures pass the size limit. Used on the main thread only.
 */
package imageloader;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MemoryCacheMap extends LinkedHashMap<String, CacheEntry> {
    private final long maxBytes;
    private long bytes;

    public MemoryCacheMap(long maxBytes) {
        super(16, 0.75f, true);
        this.maxBytes = maxBytes;
    }

    @Override
    public CacheEntry put(String key, CacheEntry entry) {
        CacheEntry old = super.put(key, entry);
        if (old != null) bytes -= old.bitmap.getByteCount();
        bytes += entry.bitmap.getByteCount();
        // The newest entry is last, so it stays even when it alone passes the limit.
        Iterator<CacheEntry> eldest = values().iterator();
        while (maxBytes < bytes && 1 < size()) {
            bytes -= eldest.next().bitmap.getByteCount();
            eldest.remove();
        }
        return old;
    }
}
