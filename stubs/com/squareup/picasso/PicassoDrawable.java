/*
 * Stand-in for the image library's drawable: the picture, fading in over the placeholder (the view's
 * old drawable, if any) for 200 ms.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class PicassoDrawable extends BitmapDrawable {
    private static final float FADE_MILLIS = 200f;

    private final Drawable placeholder;
    private final long startMillis = SystemClock.uptimeMillis();

    /**
     * loadedFrom is ignored, so the picture always fades in, whereas the real drawable skips the
     * fade for pictures from the memory cache.
     */
    public PicassoDrawable(Context context, Bitmap bitmap, Drawable placeholder, int loadedFrom) {
        super(context.getResources(), bitmap);
        this.placeholder = placeholder;
    }

    @Override
    public void draw(Canvas canvas) {
        float done = (SystemClock.uptimeMillis() - startMillis) / FADE_MILLIS;
        if (placeholder == null || 1 <= done) {
            super.draw(canvas);
            return;
        }
        placeholder.setBounds(getBounds());
        placeholder.draw(canvas);
        getPaint().setAlpha((int) (255 * done));
        super.draw(canvas);
        getPaint().setAlpha(255);
        invalidateSelf();
    }
}
