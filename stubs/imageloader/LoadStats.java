/*
 * Stand-in for the image loader's statistics: its handler counts message 0 as a memory cache hit
 * and message 1 as a miss.
 */
package imageloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.compat.ContextExecutor;

public class LoadStats {
    public int cacheHits;
    public int cacheMisses;
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) cacheHits++;
            else if (msg.what == 1) cacheMisses++;
        }
    };

    public LoadStats(ContextExecutor cache) {
    }
}
