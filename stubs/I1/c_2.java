/*
 * Stand-in for AndroidX AppCompat's AlertDialog.Builder, under the name GameActivity uses: field
 * b holds the parameters, a() makes the dialog (not yet shown) from them.
 */
package I1;

import android.content.Context;

import e.j_2;

public class c_2 {
    public final f b;

    public c_2(Context context) {
        b = new f(context);
    }

    public j_2 a() {
        j_2 dialog = new j_2(b.a);
        dialog.setTitle(b.i);
        dialog.setMessage(b.k);
        dialog.setCancelable(b.b);
        return dialog;
    }
}
