/*
 * Stand-in for the image library's dispatcher: decodes an action's picture on the thread pool, then
 * on the main thread keeps it in the memory cache under the action's key and hands it to the action.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

public class Dispatcher {
    private final PicassoExecutorService service;
    private final Handler mainThreadHandler;
    private final OkHttp3Downloader downloader;
    private final LruCache cache;

    /**
     * The context and stats arguments are dropped, so nothing is recorded in Stats, whereas the
     * real library records each decode there.
     */
    public Dispatcher(Context context, PicassoExecutorService service, Handler mainThreadHandler,
            OkHttp3Downloader downloader, LruCache cache, Stats stats) {
        this.service = service;
        this.mainThreadHandler = mainThreadHandler;
        this.downloader = downloader;
        this.cache = cache;
    }

    void submit(final ImageViewAction action) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try (InputStream input = downloader.open(action.request.uri)) {
                    bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) error = new IOException("not a picture: " + action.request.uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap loaded = bitmap;
                final Exception failure = error;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) cache.cache.put(action.key, new LruCache.BitmapAndSize(loaded));
                        action.complete(loaded, failure);
                    }
                });
            }
        });
    }
}
