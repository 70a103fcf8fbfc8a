/*
 * Stand-in for AndroidX ActivityCompat's permission result task below API 23: it checks each
 * permission and hands the results to the activity's onRequestPermissionsResult.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionResultTask implements Runnable {
    private final String[] permissions;
    private final Activity activity;
    private final int requestCode;

    public PermissionResultTask(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        PackageManager pm = activity.getPackageManager();
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = pm.checkPermission(permissions[i], activity.getPackageName());
        }
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }
}
