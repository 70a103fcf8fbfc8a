/*
 * Stand-in for AndroidX AppCompat's AlertDialog: a platform AlertDialog whose buttons come from
 * the controller mAlert when it is first shown. A click sends the button's Message (if any), then
 * the dialog closes. Its Builder holds the parameters in P; create() makes the dialog (not yet
 * shown) from them.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialog extends android.app.AlertDialog {
    public final AlertController mAlert;

    public AlertDialog(Context context) {
        super(context);
        mAlert = new AlertController(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mAlert.mButtonPositiveText != null) setButton(DialogInterface.BUTTON_POSITIVE, mAlert.mButtonPositiveText, mAlert.mButtonPositiveMessage);
        if (mAlert.mButtonNegativeText != null) setButton(DialogInterface.BUTTON_NEGATIVE, mAlert.mButtonNegativeText, mAlert.mButtonNegativeMessage);
        super.onCreate(savedInstanceState);
    }

    public static class Builder {
        public final AlertController.AlertParams P;

        public Builder(Context context) {
            P = new AlertController.AlertParams(context);
        }

        /**
         * Only the title, message and cancelable flag are carried over; AppCompat's create also
         * applies P to mAlert and sets the cancel, dismiss and key listeners.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(P.mContext);
            dialog.setTitle(P.mTitle);
            dialog.setMessage(P.mMessage);
            dialog.setCancelable(P.mCancelable);
            return dialog;
        }
    }
}
