/*
 * Checks whether the app holds the camera or microphone permission and returns the platform's
 * granted or denied code. Also asks the activity for a set of permissions, and sets text direction
 * on a StaticLayout builder.
 */
package app.compat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

/**
 * Helpers for Context.checkSelfPermission, Activity.requestPermissions
 * and StaticLayout.Builder.setTextDirection.
 */
public abstract class PermissionCompat {
    public static int checkCameraPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA);
    }

    public static void requestPermissionsCompat(Activity activity, String[] perms) {
        // The answer reaches the activity's onRequestPermissionsResult with request code 16.
        activity.requestPermissions(perms, 16);
    }

    public static void applyTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic dir) {
        builder.setTextDirection(dir);
    }

    public static int checkRecordAudioPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }
}
