/*
 * Stand-in for AndroidX AppCompat's AlertController: the positive and negative buttons' text and
 * Message, and mHandler, the Handler those Messages go to. A click sends the button's Message;
 * mHandler calls the listener in its obj with the button in its what. AlertParams holds what the
 * Builder is given: the context, whether the dialog can be cancelled, title and message.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AlertController {
    public CharSequence mButtonPositiveText;
    public Message mButtonPositiveMessage;
    public CharSequence mButtonNegativeText;
    public Message mButtonNegativeMessage;
    public final Handler mHandler;

    public AlertController(final DialogInterface dialog) {
        // Every message is taken as a click and its obj is cast to a listener; AppCompat's handler
        // also treats MSG_DISMISS_DIALOG as a request to dismiss.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
            }
        };
    }

    public static class AlertParams {
        public final Context mContext;
        public boolean mCancelable = true;
        public CharSequence mTitle;
        public CharSequence mMessage;

        public AlertParams(Context context) {
            mContext = context;
        }
    }
}
