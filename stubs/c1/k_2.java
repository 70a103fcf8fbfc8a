/*
 * Stand-in for AndroidX ActivityCompat's permission result task below API 23, under the name
 * GameActivity uses: it checks each permission and hands the results to the activity's
 * onRequestPermissionsResult. The last constructor argument picks the task kind; GameActivity
 * only uses this one.
 */
package c1;

import android.app.Activity;
import android.content.pm.PackageManager;

public class k_2 implements Runnable {
    private final String[] a;
    private final Activity b;
    private final int c;

    public k_2(String[] permissions, Activity activity, int requestCode, int kind) {
        a = permissions;
        b = activity;
        c = requestCode;
    }

    @Override
    public void run() {
        PackageManager pm = b.getPackageManager();
        int[] results = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            results[i] = pm.checkPermission(a[i], b.getPackageName());
        }
        b.onRequestPermissionsResult(c, a, results);
    }
}
