/*
 * Stand-in for the image loader's handler on the main thread, where loaded pictures are delivered.
 */
package handler;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
