/*
 * Stand-in for the image loader's thread pool, which decodes pictures off the main thread.
 */
package imageloader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoaderExecutor extends ThreadPoolExecutor {
    public LoaderExecutor() {
        super(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
