/*
 * Stand-in for the image loader's context-bound part that VideoManager builds twice: kind 26 is
 * the downloader, which opens a picture's bytes through the context; kind 25 is the memory cache,
 * whose store maps a request key to the decoded picture.
 */
package app.compat;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import imageloader.MemoryCacheMap;

public class ContextExecutor {
    private final Context context;
    public final Object store;

    public ContextExecutor(Context context, int kind) {
        this.context = context;
        // The memory cache may hold pictures up to a seventh of the heap.
        store = kind == 25 ? new MemoryCacheMap(Runtime.getRuntime().maxMemory() / 7) : null;
    }

    /** Opens the picture at uri (file, content or resource), as the downloader does. */
    public InputStream open(Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new FileNotFoundException(uri.toString());
        return input;
    }
}
