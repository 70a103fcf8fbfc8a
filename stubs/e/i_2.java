/*
 * Stand-in for AndroidX AppCompat's AlertController, under the name GameActivity uses: h/i the
 * positive button's text and Message, k/l the negative button's, and A the Handler those Messages
 * go to. A click sends the button's Message; A calls the listener in its obj with the button in
 * its what.
 */
package e;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class i_2 {
    public CharSequence h;
    public Message i;
    public CharSequence k;
    public Message l;
    public final Handler A;

    public i_2(final DialogInterface dialog) {
        A = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
            }
        };
    }
}
