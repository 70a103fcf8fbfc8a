/*
 * Lists the content providers that answer an intent, with no extra query flags, and turns off the
 * quick-scale gesture of a scale detector.
 */
package app.compat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ScaleGestureDetector;

import java.util.List;

/**
 * Helpers for PackageManager.queryIntentContentProviders and
 * ScaleGestureDetector.setQuickScaleEnabled.
 */
public abstract class PackageScaleHelper {
    public static List queryContentProviders(PackageManager pm, Intent intent) {
        // The raw List holds ResolveInfo entries.
        return pm.queryIntentContentProviders(intent, 0);
    }

    public static void disableQuickScale(ScaleGestureDetector detector) {
        detector.setQuickScaleEnabled(false);
    }
}
