/*
 * Creates and versions the SQLite file behind the weather provider; any change of version, up or
 * down, throws the cached rows away and builds the table anew.
 */
package com.raltatia.ui.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

/**
 * The weather cache database: one table, one row per location and day.
 */
public class WeatherDbHelper extends SQLiteOpenHelper {

    /**
     * Raising or lowering this number makes the next open call onUpgrade or onDowngrade, which
     * both drop every cached row.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "weather.db";

    /**
     * Storing a location's day again replaces the old row.
     */
    private static final String SQL_CREATE_WEATHER =
        "CREATE TABLE " + WeatherEntry.TABLE_NAME + " (" +
            "    " + WeatherEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    " + WeatherEntry.COLUMN_LOCATION_SETTING + " TEXT NOT NULL," +
            "    " + WeatherEntry.COLUMN_DATE + " INTEGER NOT NULL," +
            "    " + WeatherEntry.COLUMN_WEATHER_ID + " INTEGER NOT NULL," +
            "    " + WeatherEntry.COLUMN_SHORT_DESC + " TEXT," +
            "    " + WeatherEntry.COLUMN_MIN_TEMP + " REAL," +
            "    " + WeatherEntry.COLUMN_MAX_TEMP + " REAL," +
            "    " + WeatherEntry.COLUMN_CITY_NAME + " TEXT," +
            "    " + WeatherEntry.COLUMN_COUNTRY_CODE + " TEXT," +
            "    UNIQUE (" + WeatherEntry.COLUMN_LOCATION_SETTING + ", " + WeatherEntry.COLUMN_DATE + ") ON CONFLICT REPLACE)";

    /**
     * IF EXISTS lets the rebuild run even when the table was never made.
     */
    private static final String SQL_DELETE_WEATHER = "DROP TABLE IF EXISTS " + WeatherEntry.TABLE_NAME;

    public WeatherDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_WEATHER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The table only holds a cache, so upgrading drops and rebuilds it.
        sqLiteDatabase.execSQL(SQL_DELETE_WEATHER);
        // Recreates the table on the same database handle the helper passed in, so it exists again
        // before the open call returns.
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's own onDowngrade throws, so without this override installing a lower
        // version would fail to open the database instead of rebuilding it.
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }
}
