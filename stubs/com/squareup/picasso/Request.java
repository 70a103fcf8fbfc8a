/*
 * Stand-in for the image library's request: the picture's uri and priority, and the builder that
 * holds them until the request is made.
 */
package com.squareup.picasso;

import android.net.Uri;

public class Request {
    public final Uri uri;
    /**
     * An int here, whereas the real field is a Picasso.Priority.
     */
    public final int priority;

    public Request(Uri uri, int priority) {
        this.uri = uri;
        this.priority = priority;
    }

    public static class Builder {
        public Uri uri;
        public int priority;

        public Builder(Uri uri) {
            this.uri = uri;
        }
    }
}
