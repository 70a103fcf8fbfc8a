/*
 * Stand-in for the image library's action that loads one picture into an ImageView: on the main
 * thread it sets the picture on the view and tells the callback, unless a later request replaced it.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewAction {
    final Picasso picasso;
    final ImageView target;
    final Request request;
    final String key;
    final Callback callback;
    boolean cancelled;

    public ImageViewAction(Picasso picasso, ImageView target, Request request, String key, Callback callback) {
        this.picasso = picasso;
        this.target = target;
        this.request = request;
        this.key = key;
        this.callback = callback;
    }

    void complete(Bitmap bitmap, Exception error) {
        if (cancelled) return;
        picasso.finished(this);
        // The callback must not be null here, whereas the real action skips a null callback.
        if (bitmap == null) {
            callback.onError(error);
            return;
        }
        target.setImageDrawable(new PicassoDrawable(picasso.context, bitmap, target.getDrawable(), 2));
        callback.onSuccess();
    }
}
