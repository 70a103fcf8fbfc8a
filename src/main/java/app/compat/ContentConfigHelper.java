/*
 * Three unrelated one-call wrappers: a content query whose selection, sort and paging arrive in a
 * Bundle, a write to a Configuration's colour mode field, and starting a foreground service from a
 * GameActivity.
 */
package app.compat;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import jp.obtarel.programming.GameActivity;

/**
 * Helpers for ContentResolver.query with Bundle queryArgs,
 * Configuration.colorMode assignment,
 * and GameActivity.startForegroundService.
 */
public abstract class ContentConfigHelper {
    public static Cursor queryContent(ContentResolver contentResolver, Uri uri, String[] queryFields,
                                      Bundle queryArgs) {
        // The final null is the CancellationSignal, so the query cannot be cancelled once it
        // starts.
        return contentResolver.query(uri, queryFields, queryArgs, null);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void startForegroundServiceCompat(GameActivity activity, Intent serviceIntent) {
        activity.startForegroundService(serviceIntent);
    }
}
