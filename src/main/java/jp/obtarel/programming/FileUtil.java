/*
 * Turns file and content URIs into readable paths, and tracks temporary MediaStore items that
 * other apps write into. getAccessiblePathFromURI returns a readable file path as it is, and
 * copies content URIs into a cache folder under a name from getDisplayName. createTemp inserts an
 * item and records it in a map keyed by collection. deleteTemp, called later with the same
 * collection, takes the entry back out and deletes the item if its file is empty.
 * getLatestAccessiblePathFromURI finds the newest item's id and sends its URI down the same copy
 * path.
 */
package jp.obtarel.programming;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.compat.ContentConfigHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns file and content URIs into paths the game can read, and keeps the temporary MediaStore
 * items that the camera and the screen recorder write into.
 */
public class FileUtil {
    /** Content URIs are copied into this folder of the app's cache. */
    private static final String CONTENT_DIR = "content";

    /** The last item createTemp made, by collection. */
    private static final HashMap<Uri, Uri> sTempUris = new HashMap<>();

    /**
     * A file URI gives its path when the file can be read. A content URI's data is copied into the
     * app's cache under the name the provider gives it. Returns null when neither works.
     */
    public static String getAccessiblePathFromURI(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme is handled like a file URI, so its path is used as it is.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            // A missing or unreadable file gives null, so callers never get a path they cannot
            // open.
            return path != null && new File(path).canRead() ? path : null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }

        // The result of mkdirs is not checked, so a folder that cannot be made fails when the
        // FileOutputStream opens, and that is caught below.
        File dir = new File(PlatformFunctions.makeCachePath(CONTENT_DIR));
        dir.mkdirs();
        // Two URIs with the same display name map to the same file, so a later copy overwrites an
        // earlier one.
        File file = new File(dir, getDisplayName(context, uri));
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            os = new FileOutputStream(file);
            // 64 << 10 is 65536 bytes, a 64 KiB copy buffer.
            byte[] buffer = new byte[64 << 10];
            int read;
            while (0 <= (read = is.read(buffer))) os.write(buffer, 0, read);
            // Closing here, rather than only in finally, lets a failed flush reach the catch and
            // delete the partial file; setting os to null stops finally from closing it a second
            // time.
            os.close();
            os = null;
            return file.getAbsolutePath();
        } catch (Throwable t) {
            PELog.e(t, "failed to copy %s", uri);
            // A partly written copy is removed, so a later call never finds a truncated file under
            // this name.
            file.delete();
            return null;
        } finally {
            // Errors while closing are ignored, so they never replace the value already being
            // returned.
            try { if (is != null) is.close(); } catch (Throwable e) {}
            try { if (os != null) os.close(); } catch (Throwable e) {}
        }
    }

    /** The provider's display name, else the URI's last segment, kept to a plain file name. */
    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            // Only DISPLAY_NAME is asked for, so it is column 0 of the first row.
            cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Throwable t) {
            // A failing query is only logged, and the URI's last segment is used instead.
            PELog.w("no display name: %s", uri);
        } finally {
            if (cursor != null) cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // getName drops any directory parts, so a name of "a/b/c.png" becomes "c.png".
        name = name == null ? "" : new File(name).getName();
        // An empty name, or no name at all, falls back to "content".
        return name.length() == 0 ? "content" : name;
    }

    /**
     * Inserts a new item into collection for another app to write into, and remembers it until
     * deleteTemp. Returns null when the item can't be made.
     */
    public static Uri createTemp(Context context, Uri collection, String mimeType) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            // The item's display name is the string from PEUtils.getReadableTimestamp.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, PEUtils.getReadableTimestamp());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            uri = context.getContentResolver().insert(collection, values);
        } catch (Throwable t) {
            PELog.e(t, "failed to create an item in %s", collection);
        }
        synchronized (sTempUris) {
            // Only one item per collection is remembered: a second call replaces the first, and a
            // failed insert stores null, so deleteTemp then returns early.
            sTempUris.put(collection, uri);
        }
        return uri;
    }

    /**
     * Forgets the item that createTemp made in collection, and deletes it if nothing was written
     * into it.
     */
    public static void deleteTemp(Context context, Uri collection) {
        Uri uri;
        synchronized (sTempUris) {
            // Removing the entry under the lock means each remembered item is handled by at most
            // one deleteTemp call.
            uri = sTempUris.remove(collection);
        }
        if (uri == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        long size = 0;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
            // If openFileDescriptor throws, size stays 0 and the item is treated as empty.
            size = pfd.getStatSize();
        } catch (Throwable t) {
            // no file behind the item: nothing was written
        } finally {
            try { if (pfd != null) pfd.close(); } catch (Throwable e) {}
        }
        // A size of 0, or -1 when the descriptor is not a plain file, counts as nothing written;
        // an item with data stays in the collection.
        if (size <= 0) {
            try {
                resolver.delete(uri, null, null);
            } catch (Throwable t) {
                PELog.e(t, "failed to delete %s", uri);
            }
        }
    }

    /**
     * The newest item of collection, by the date it was added, as an accessible path; null when
     * there is none.
     */
    public static String getLatestAccessiblePathFromURI(Context context, Uri collection) {
        ContentResolver resolver = context.getContentResolver();
        String[] fields = { MediaStore.MediaColumns._ID };
        // Newest DATE_ADDED first; DATE_ADDED is in seconds, so _ID descending breaks ties between
        // items added in the same second.
        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";
        long id;
        Cursor cursor = null;
        try {
            if (26 <= Build.VERSION.SDK_INT) {
                // From API 30 a LIMIT can't ride in the sort order, so it goes in the query Bundle.
                Bundle args = new Bundle();
                args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                args.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = ContentConfigHelper.queryContent(resolver, collection, fields, args);
            } else {
                // Below API 26 there is no limit, but only the first row is read.
                cursor = resolver.query(collection, fields, null, null, sortOrder);
            }
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Column 0 is _ID, the only field asked for.
            id = cursor.getLong(0);
        } catch (Throwable t) {
            PELog.e(t, "failed to query %s", collection);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        // The id is appended to the collection URI, so the result is a copy in the cache, or null
        // if the item cannot be read.
        return getAccessiblePathFromURI(context, ContentUris.withAppendedId(collection, id));
    }
}
