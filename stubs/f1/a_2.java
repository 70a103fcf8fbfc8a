/*
 * Stand-in for AndroidX BuildCompat's release check, under the name GameActivity uses:
 * x() tells if the device runs API 33 (Android 13) or later.
 */
package f1;

import android.os.Build;

public class a_2 {
    public static boolean x() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
