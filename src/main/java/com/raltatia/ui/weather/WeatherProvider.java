/*
 * Maps weather URIs onto the one table of WeatherDbHelper. Reads turn the URI's location and day
 * segments into a where clause, add any caller selection and return a cursor that watches the URI;
 * writes accept only the bare weather URI, apply the caller's selection to the whole table and
 * notify that URI afterwards.
 */
package com.raltatia.ui.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

import java.util.Arrays;

/**
 * Serves the weather rows: weather (all rows), weather/LOCATION (that location from today on) and
 * weather/LOCATION/DAY (that location's day). Writes go to weather only.
 */
public class WeatherProvider extends ContentProvider {

    private static final int WEATHER = 100;
    private static final int WEATHER_WITH_LOCATION = 101;
    private static final int WEATHER_WITH_LOCATION_AND_DATE = 102;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER, WEATHER);
        // The * segment takes any text, so weather/LOC matches here; a third segment must be all
        // digits (#) to match the next line, and weather/LOC/today is matched by neither.
        sUriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER + "/*", WEATHER_WITH_LOCATION);
        sUriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER + "/*/#", WEATHER_WITH_LOCATION_AND_DATE);
    }

    private WeatherDbHelper mWeatherDbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        mWeatherDbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where;
        String[] whereArgs;
        switch (sUriMatcher.match(uri)) {
            case WEATHER:
                where = null;
                // An empty array rather than null, because concat reads its length when a
                // selection with arguments is added.
                whereArgs = new String[0];
                break;
            case WEATHER_WITH_LOCATION:
                where = WeatherEntry.COLUMN_LOCATION_SETTING + " = ? AND " + WeatherEntry.COLUMN_DATE + " >= ?";
                // Today is the start of the current UTC day: at 1,000,000,000,000 ms the argument
                // is 999,993,600,000, so earlier days stay hidden even before store deletes them.
                whereArgs = new String[]{WeatherEntry.getLocationSettingFromUri(uri),
                        String.valueOf(WeatherContract.normalizeDate(System.currentTimeMillis()))};
                break;
            case WEATHER_WITH_LOCATION_AND_DATE:
                where = WeatherEntry.COLUMN_LOCATION_SETTING + " = ? AND " + WeatherEntry.COLUMN_DATE + " = ?";
                // The day is compared as given, not normalized, so it must equal a stored day
                // start exactly; digits beyond the long range make parseLong throw
                // NumberFormatException.
                whereArgs = new String[]{WeatherEntry.getLocationSettingFromUri(uri), String.valueOf(WeatherEntry.getDateFromUri(uri))};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The caller's selection, if any, narrows the URI's rows further
        if (!TextUtils.isEmpty(selection)) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            // The caller's arguments go after the URI's two, matching the order of the
            // placeholders in where; arguments without a selection are ignored.
            if (selectionArgs != null) {
                whereArgs = concat(whereArgs, selectionArgs);
            }
        }
        if (TextUtils.isEmpty(sortOrder)) {
            // Without a caller order, days come back oldest first.
            sortOrder = WeatherEntry.COLUMN_DATE + " ASC";
        }
        Cursor cursor = mWeatherDbHelper.getReadableDatabase().query(WeatherEntry.TABLE_NAME, projection, where, whereArgs,
                null, null, sortOrder);
        // The cursor's observers are told when notifyChange is sent for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case WEATHER:
            case WEATHER_WITH_LOCATION:
                return WeatherEntry.CONTENT_TYPE;
            case WEATHER_WITH_LOCATION_AND_DATE:
                return WeatherEntry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkWritable(uri);
        long id = mWeatherDbHelper.getWritableDatabase().insert(WeatherEntry.TABLE_NAME, null, values);
        // SQLiteDatabase.insert reports a failed insert as -1 instead of throwing; a row with the
        // same location and day replaces the old one rather than failing.
        if (id < 0) {
            throw new android.database.SQLException("Failed to insert a weather row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(WeatherEntry.CONTENT_URI, id);
    }

    /**
     * Stores all rows in one transaction: all or nothing.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkWritable(uri);
        SQLiteDatabase db = mWeatherDbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row whose insert gives -1 is only left out of the count; an exception in the
                // loop skips setTransactionSuccessful, so endTransaction rolls every row back.
                if (db.insert(WeatherEntry.TABLE_NAME, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified once for the whole batch, even when no row was stored.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkWritable(uri);
        // The selection runs against the whole table; a null selection deletes every row.
        int rowsDeleted = mWeatherDbHelper.getWritableDatabase().delete(WeatherEntry.TABLE_NAME, selection, selectionArgs);
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkWritable(uri);
        int rowsUpdated = mWeatherDbHelper.getWritableDatabase().update(WeatherEntry.TABLE_NAME, values, selection, selectionArgs);
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    private static void checkWritable(Uri uri) {
        if (sUriMatcher.match(uri) != WEATHER) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static String[] concat(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
