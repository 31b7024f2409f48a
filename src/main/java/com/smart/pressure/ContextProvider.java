/*
 * Holds the provider instance Android creates before the application's own onCreate runs, and
 * hands it out through a static getter, so SDK code can call getContext() without a Context
 * argument; every data operation answers with nothing.
 */
package com.smart.pressure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by Android from the library's manifest when the app starts, so the SDK can reach the
 * application Context without being handed one. It serves no data.
 */
public class ContextProvider extends ContentProvider {

    private static ContextProvider sInstance;

    /**
     * Null until onCreate has run, so a caller that comes before the provider is created gets
     * null.
     */
    public static ContextProvider get() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        sInstance = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
