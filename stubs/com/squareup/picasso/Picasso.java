/*
 * Stand-in for the image library's loader, which VideoManager builds by hand: it keeps the memory
 * cache and statistics, and at most one pending load per ImageView.
 */
package com.squareup.picasso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public class Picasso {
    public static volatile Picasso singleton;
    /** The main thread's handler, where loaded pictures are delivered. */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public final Context context;
    public final LruCache cache;
    public final Stats stats;
    private final Dispatcher dispatcher;
    private final Map<ImageView, ImageViewAction> pending = new WeakHashMap<>();

    public Picasso(Context context, Dispatcher dispatcher, LruCache cache, Stats stats) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.cache = cache;
        this.stats = stats;
    }

    /**
     * There is no main-thread check here, whereas the real method throws when it is called off the
     * main thread.
     */
    public void cancelExistingRequest(ImageView target) {
        ImageViewAction action = pending.remove(target);
        if (action != null) action.cancelled = true;
    }

    public void enqueueAndSubmit(ImageViewAction action) {
        cancelExistingRequest(action.target);
        pending.put(action.target, action);
        dispatcher.submit(action);
    }

    void finished(ImageViewAction action) {
        if (pending.get(action.target) == action) pending.remove(action.target);
    }
}
