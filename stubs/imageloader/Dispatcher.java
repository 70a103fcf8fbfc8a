/*
 * Stand-in for the image loader's dispatcher: decodes a task's picture on the thread pool, then on
 * the main thread keeps it in the memory cache under the task's key and hands it to the task.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import app.compat.ContextExecutor;
import handler.MainThreadHandler;

public class Dispatcher {
    private final LoaderExecutor service;
    private final MainThreadHandler mainHandler;
    private final ContextExecutor downloader;
    private final ContextExecutor cache;

    public Dispatcher(Context context, LoaderExecutor service, MainThreadHandler mainHandler,
            ContextExecutor downloader, ContextExecutor cache, LoadStats stats) {
        this.service = service;
        this.mainHandler = mainHandler;
        this.downloader = downloader;
        this.cache = cache;
    }

    void submit(final BitmapLoadTask task) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try (InputStream input = downloader.open(task.request.uri)) {
                    bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) error = new IOException("not a picture: " + task.request.uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap loaded = bitmap;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) ((MemoryCacheMap) cache.store).put(task.key, new CacheEntry(loaded));
                        task.complete(loaded, failure);
                    }
                });
            }
        });
    }
}
