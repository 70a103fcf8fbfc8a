/*
 * Serves MediaStore URIs in tests; install registers it under MediaStore.AUTHORITY, so
 * ContentResolver calls made by the app reach it. insert adds a row, tagged with its collection's
 * path, to an in-memory SQLite table and creates an empty file named by the new row id. openFile
 * opens that file in the requested mode, query returns one row for an item URI or all rows of a
 * collection, and delete removes both the file and the row. update and getType do nothing.
 */
package jp.obtarel.programming;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The device's media store for tests: each collection's items in SQLite, each item's data in a file. */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        // Must run before the code under test resolves a MediaStore URI.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, collection TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER)");
        return true;
    }

    private static boolean isItem(Uri uri) {
        // An item URI ends in an all-digit segment, as ContentUris.withAppendedId produces, for
        // example .../media/5.
        return uri.getLastPathSegment().matches("\\d+");
    }

    private File file(Uri item) {
        // Every collection shares one table and one id sequence, so naming files by id alone never
        // makes two items share a file.
        return new File(getContext().getDir("media", 0), item.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        // Storing the collection's path lets a query on that collection find the row; the caller's
        // values object is changed in place.
        values.put("collection", collection.getPath());
        // Seconds since the epoch.
        values.put("date_added", System.currentTimeMillis() / 1000);
        Uri item = ContentUris.withAppendedId(collection, db.insert("items", null, values));
        try {
            // An empty file exists from the moment of insert, so openFile succeeds before anything
            // has been written.
            file(item).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An item query ignores the selection and the sort order.
        if (isItem(uri)) return db.query("items", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        // A collection query ignores the selection but keeps the sort order.
        return db.query("items", projection, "collection=?", new String[]{uri.getPath()}, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
        // Throws for an item whose file is missing, instead of creating the file.
        if (!file(item).exists()) throw new FileNotFoundException(item.toString());
        return ParcelFileDescriptor.open(file(item), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri item, String selection, String[] args) {
        // The file goes first; the return value is the number of rows deleted, 0 if the id was
        // unknown.
        file(item).delete();
        return db.delete("items", "_id=?", new String[]{item.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
