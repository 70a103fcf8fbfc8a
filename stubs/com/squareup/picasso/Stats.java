/*
 * Stand-in for the image library's statistics: its handler counts message 0 as a memory cache hit
 * and message 1 as a miss.
 */
package com.squareup.picasso;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class Stats {
    public int cacheHits;
    public int cacheMisses;
    /**
     * Runs on the main looper, whereas the real handler uses its own background thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) cacheHits++;
            else if (msg.what == 1) cacheMisses++;
        }
    };

    public Stats(LruCache cache) {
    }
}
