/*
 * Backs the media store authority with an in-memory SQLite table of images, so the app can insert,
 * query, update and delete album rows and open the file each row names. A URI whose last path
 * segment is all digits addresses one row by _id; any other URI acts on the whole table with the
 * caller's selection. The table lives only as long as the provider instance, so each test that
 * creates the provider starts with an empty album.
 */
package cn.drabevex.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store for the tests: its images in an in-memory SQLite table, each picture in the
 * file its _data column names (under Pictures/ when an insert gives none).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes SQLite keep the database in memory, so no rows reach the disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " date_added INTEGER, mime_type TEXT, _size INTEGER, description TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A numeric last segment, as in .../images/media/7, selects row 7 and ignores the caller's
        // selection and sort order; other URIs pass both through.
        return isItem(uri) ? db.query("images", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null)
                : db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With no _data path given, the path comes from the display name: a DISPLAY_NAME of
        // photo.jpg is stored as <external storage>/Pictures/photo.jpg.
        if (!values.containsKey(MediaStore.Images.Media.DATA)) {
            File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.Images.Media.DATA, new File(pictures, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).getPath());
        }
        // db.insert returns the new row id, or -1 on failure; appended to the caller's URI it
        // gives the item URI that query and openFile later resolve.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isItem(uri) ? db.delete("images", "_id = ?", new String[]{uri.getLastPathSegment()})
                : db.delete("images", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike query and delete, update applies the caller's selection as given, even on an item
        // URI.
        return db.update("images", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Goes through query, so an item URI finds its one row, while a collection URI with no
        // selection answers with the table's first row.
        try (Cursor row = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getString(0));
            // Creates the folder first, so a freshly inserted row whose Pictures folder does not
            // exist yet can still be opened for writing.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }
}
