/*
 * Serves the learned cell-tower cache through a content provider backed by one SQLite table, which
 * is created the first time the database is opened. Query, update and delete each pass their URI
 * through where: a row URI becomes an _id selection with its own argument, and a collection URI
 * keeps the caller's selection. Insert accepts only the collection URI. The helper is built in
 * onCreate, but the database file is opened only on the first getReadableDatabase or
 * getWritableDatabase call.
 */
package com.lenovo.weather.location;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Serves Habit.LOCATION_CONTENT_URI (the whole table) and its row URIs (.../location/<id>) from
 * the table Location of habit.db.
 */
public class HabitProvider extends ContentProvider {

    /**
     * Used both in the CREATE statement and in every query, insert, update and delete.
     */
    private static final String TABLE_NAME = "Location";
    private static final int LOCATION = 1;
    private static final int LOCATION_ID = 2;
    /**
     * LOCATION matches the whole table and LOCATION_ID a single row; any other URI matches
     * NO_MATCH.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(Habit.AUTHORITY, "location", LOCATION);
        // The # wildcard matches digits only, so a path such as location/abc is treated as an
        // unknown URI.
        sMatcher.addURI(Habit.AUTHORITY, "location/#", LOCATION_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1; because onUpgrade is empty, raising this number would keep the
            // existing table and its rows as they are.
            super(context, "habit.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names are plain strings here; Latitud is spelled as in Habit, and callers
            // must use that exact spelling.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID
                    + " INTEGER PRIMARY KEY, Cid INTEGER, Lac INTEGER, Latitud REAL,"
                    + " Longitude REAL, Area TEXT, Freq INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A row URI selects its _id alone, passed as an argument.
     */
    private String[] where(Uri uri, String selection, String[] selectionArgs, StringBuilder out) {
        switch (sMatcher.match(uri)) {
        case LOCATION:
            if (selection != null) {
                out.append(selection);
            }
            // For the collection URI the caller's arguments go through unchanged.
            return selectionArgs;
        case LOCATION_ID:
            out.append(BaseColumns._ID + "=?");
            // The caller's selection and arguments are dropped; for example, .../location/42
            // yields "_id=?" with the argument {"42"}.
            return new String[] { String.valueOf(ContentUris.parseId(uri)) };
        default:
            // An unknown URI fails here, before any database is opened.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        StringBuilder w = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, w);
        // An empty builder becomes a null where clause, which selects every row.
        return mHelper.getReadableDatabase().query(TABLE_NAME, projection,
                w.length() == 0 ? null : w.toString(), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Row URIs are refused, because SQLite assigns the new _id.
        if (sMatcher.match(uri) != LOCATION) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder w = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, w);
        return mHelper.getWritableDatabase().update(TABLE_NAME, values,
                w.length() == 0 ? null : w.toString(), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder w = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, w);
        // With the collection URI and no selection, every row is deleted and the count of removed
        // rows is returned.
        return mHelper.getWritableDatabase().delete(TABLE_NAME,
                w.length() == 0 ? null : w.toString(), args);
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
        case LOCATION:
            return "vnd.android.cursor.dir/vnd.lenovo.weather.habit";
        case LOCATION_ID:
            return "vnd.android.cursor.item/vnd.lenovo.weather.habit";
        default:
            // Unlike the other methods, an unknown URI gives null here instead of an exception.
            return null;
        }
    }
}
