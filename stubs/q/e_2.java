/*
 * Stand-in for AndroidX ContextCompat.checkSelfPermission, under the name GameActivity uses
 * (API 23 and up).
 */
package q;

import android.content.Context;

public class e_2 {
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
