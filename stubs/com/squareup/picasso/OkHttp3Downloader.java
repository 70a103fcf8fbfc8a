/*
 * Stand-in for the image library's downloader: it opens a picture's bytes through the context, as
 * the file, content and resource uris that VideoManager shows need.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OkHttp3Downloader {
    private final Context context;

    public OkHttp3Downloader(Context context) {
        this.context = context;
    }

    /** Opens the picture at uri (file, content or resource). */
    public InputStream open(Uri uri) throws IOException {
        // Reads only through the ContentResolver, whereas the real downloader fetches over HTTP
        // with OkHttp.
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new FileNotFoundException(uri.toString());
        return input;
    }
}
