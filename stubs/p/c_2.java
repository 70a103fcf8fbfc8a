/*
 * Stand-in for AndroidX ActivityCompat's permission request, under the name GameActivity uses
 * (API 23 and up; GameActivity handles older releases itself).
 */
package p;

import android.app.Activity;

public class c_2 {
    public static void b(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
