/*
 * Stand-in for AndroidX AppCompat's AlertDialog, under the name GameActivity uses: a platform
 * AlertDialog whose buttons come from the controller e_3 when it is first shown. A click sends the
 * button's Message (if any), then the dialog closes.
 */
package e;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class j_2 extends AlertDialog {
    public final i_2 e_3;

    public j_2(Context context) {
        super(context);
        e_3 = new i_2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (e_3.h != null) setButton(DialogInterface.BUTTON_POSITIVE, e_3.h, e_3.i);
        if (e_3.k != null) setButton(DialogInterface.BUTTON_NEGATIVE, e_3.k, e_3.l);
        super.onCreate(savedInstanceState);
    }
}
