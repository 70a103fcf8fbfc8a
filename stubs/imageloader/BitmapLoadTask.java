/*
 * Stand-in for the image loader's task that loads one picture into an ImageView: on the main thread
 * it sets the picture on the view and tells the callback, unless a later request replaced it.
 */
package imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapLoadTask {
    final ImageLoader loader;
    final ImageView target;
    final RequestKey request;
    final String key;
    final Callback callback;
    boolean cancelled;

    public BitmapLoadTask(ImageLoader loader, ImageView target, RequestKey request, String key, Callback callback) {
        this.loader = loader;
        this.target = target;
        this.request = request;
        this.key = key;
        this.callback = callback;
    }

    void complete(Bitmap bitmap, Exception error) {
        if (cancelled) return;
        loader.finished(this);
        if (bitmap == null) {
            callback.onError(error);
            return;
        }
        target.setImageDrawable(new CrossFadeDrawable(loader.context, bitmap, target.getDrawable(), 2));
        callback.onSuccess();
    }
}
