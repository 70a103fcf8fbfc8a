/*
 * Stand-in for the image loader that VideoManager builds by hand: it keeps the memory cache and
 * statistics, and at most one pending load per ImageView.
 */
package imageloader;

import android.content.Context;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import app.compat.ContextExecutor;
import handler.MainThreadHandler;

public class ImageLoader {
    public static volatile ImageLoader singleton;
    public static final MainThreadHandler mainHandler = new MainThreadHandler();

    public final Context context;
    public final ContextExecutor cache;
    public final LoadStats stats;
    private final Dispatcher dispatcher;
    private final Map<ImageView, BitmapLoadTask> pending = new WeakHashMap<>();

    public ImageLoader(Context context, Dispatcher dispatcher, ContextExecutor cache, LoadStats stats) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.cache = cache;
        this.stats = stats;
    }

    public void cancelExistingRequest(ImageView target) {
        BitmapLoadTask task = pending.remove(target);
        if (task != null) task.cancelled = true;
    }

    public void enqueueAndSubmit(BitmapLoadTask task) {
        cancelExistingRequest(task.target);
        pending.put(task.target, task);
        dispatcher.submit(task);
    }

    void finished(BitmapLoadTask task) {
        if (pending.get(task.target) == task) pending.remove(task.target);
    }
}
