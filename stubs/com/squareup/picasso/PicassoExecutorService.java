/*
 * Stand-in for the image library's thread pool, which decodes pictures off the main thread.
 */
package com.squareup.picasso;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PicassoExecutorService extends ThreadPoolExecutor {
    public PicassoExecutorService() {
        // Uses a FIFO queue, whereas the real pool orders its work by priority.
        super(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
