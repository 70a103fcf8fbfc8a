/*
 * Stand-in for AndroidX AppCompat's alert dialog parameters (AlertController.AlertParams), under
 * the name GameActivity uses: the context, whether the dialog can be cancelled, title and message.
 */
package I1;

import android.content.Context;

public class f {
    public final Context a;
    public boolean b = true;
    public CharSequence i;
    public CharSequence k;

    public f(Context context) {
        a = context;
    }
}
