/*
 * Serves one SQLite table through the ContentProvider calls. The helper creates the table when the
 * database is first opened. query attaches CONTENT_URI as the cursor's notification URI, and
 * insert, update and delete each notify it after writing. Observers of CONTENT_URI and open
 * cursors therefore learn of every change.
 */
package com.talletia.signal.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talletia.signal.db.SpeedHistoryContract.SpeedHistoryColumns;

/**
 * Keeps the speed test results in SQLite and notifies CONTENT_URI on each change.
 */
public class SpeedHistoryProvider extends ContentProvider {

    private static final String DATABASE = "speed_history.db";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, so the CREATE TABLE runs the first time a database
        // is requested, not here.
        helper = new SQLiteOpenHelper(getContext(), DATABASE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Every column but _id is TEXT, so values such as speeds and coordinates are
                // stored as text.
                db.execSQL("CREATE TABLE " + SpeedHistoryColumns.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date TEXT, time TEXT, type TEXT, pingTime TEXT, download TEXT, originalSpeed TEXT,"
                        + " upload TEXT, latitude TEXT, longitude TEXT, location TEXT, operator TEXT, device TEXT,"
                        + " networktype TEXT, remark TEXT, ranking TEXT, rate TEXT, url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is not read: every call works on the one table, with the caller's projection,
        // selection and sort order.
        Cursor cursor = helper.getReadableDatabase().query(SpeedHistoryColumns.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), SpeedHistoryColumns.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(SpeedHistoryColumns.TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(SpeedHistoryColumns.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(SpeedHistoryColumns.TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(SpeedHistoryColumns.TABLE, selection, selectionArgs);
        // The notification is sent even when no row was deleted, and the same holds for update.
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // A directory MIME type built from the authority and the table, since the provider serves
        // only the set of rows.
        return "vnd.android.cursor.dir/" + SpeedHistoryContract.AUTHORITY + "." + SpeedHistoryColumns.TABLE;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(SpeedHistoryColumns.CONTENT_URI, null);
    }
}
