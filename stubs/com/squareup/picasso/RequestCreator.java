/*
 * Stand-in for the image library's request creator: holds the request data for one picture.
 */
package com.squareup.picasso;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCreator {
    public static final AtomicInteger nextId = new AtomicInteger();

    public final Request.Builder data;

    public RequestCreator(Picasso picasso, Uri uri) {
        // picasso is not kept, unlike in the real creator.
        data = new Request.Builder(uri);
    }
}
