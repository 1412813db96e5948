/*
 * Creates and versions the SQLite file behind ChannelGuideContentProvider. SQLiteOpenHelper calls
 * onCreate the first time the file is opened, which creates the events table and its two indexes,
 * then the requests and dvrs tables. On any version change, up or down, onUpgrade drops all three
 * tables and calls onCreate, so cached guide data is discarded rather than migrated.
 */
package com.raltatia.ui.guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelGuideDbHelper extends SQLiteOpenHelper {

    /**
     * The id column is INTEGER PRIMARY KEY, so it is SQLite's row id and the value that insert
     * returns; purchase_url takes its name from Columns, because DbColumns has no such entry.
     */
    private static final String SQL_CREATE_EVENTS =
        "CREATE TABLE " + ChannelGuideContentProvider.DbColumns.TABLE_EVENTS + " (" +
            "    " + ChannelGuideContentProvider.DbColumns.COL_ID + " INTEGER PRIMARY KEY," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_CHANNEL_ID + " INTEGER," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_CHANNEL_TYPE + " TEXT," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_NAME + " TEXT," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_DESC + " TEXT," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_START + " INTEGER," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_END + " INTEGER," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_IMG + " TEXT," +
            "    " + ChannelGuideContentProvider.Columns.PURCHASE_URL + " TEXT," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_PPV + " INTEGER DEFAULT 0," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_TICKET + " INTEGER DEFAULT 0," +
            "    " + ChannelGuideContentProvider.DbColumns.COL_MODIFIED + " INTEGER DEFAULT 0)";

    /**
     * This composite index on start and then end serves queries that filter or sort events by
     * start, or by start and end.
     */
    private static final String SQL_CREATE_EVENTS_IDX1 =
        "CREATE INDEX idx_start_end ON " + ChannelGuideContentProvider.DbColumns.TABLE_EVENTS + " (" +
            ChannelGuideContentProvider.DbColumns.COL_START + " ASC, " +
            ChannelGuideContentProvider.DbColumns.COL_END + " ASC)";

    private static final String SQL_CREATE_EVENTS_IDX2 =
        "CREATE INDEX idx_channel_type ON " + ChannelGuideContentProvider.DbColumns.TABLE_EVENTS + " (" +
            ChannelGuideContentProvider.DbColumns.COL_CHANNEL_TYPE + " ASC)";

    private static final String SQL_DELETE_EVENTS =
        "DROP TABLE IF EXISTS " + ChannelGuideContentProvider.DbColumns.TABLE_EVENTS;

    /**
     * UNIQUE(start, end) ON CONFLICT REPLACE means inserting a second request with the same start
     * and end deletes the old row, and the surviving row gets a new autoincrement id.
     */
    private static final String SQL_CREATE_REQUESTS =
        "CREATE TABLE " + ChannelGuideContentProvider.DbColumns.TABLE_REQUESTS + " (" +
            "    " + ChannelGuideContentProvider.DbColumns.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    " + ChannelGuideContentProvider.RequestColumns.START + " INTEGER," +
            "    " + ChannelGuideContentProvider.RequestColumns.END + " INTEGER," +
            "    " + ChannelGuideContentProvider.RequestColumns.TAG + " TEXT DEFAULT ''," +
            "    UNIQUE (" +
            ChannelGuideContentProvider.RequestColumns.START + ", " +
            ChannelGuideContentProvider.RequestColumns.END +
            ") ON CONFLICT REPLACE)";

    private static final String SQL_DELETE_REQUESTS =
        "DROP TABLE IF EXISTS " + ChannelGuideContentProvider.DbColumns.TABLE_REQUESTS;

    /**
     * event_id is the whole key, so each event has at most one dvrs row, and bulkInsert's INSERT
     * OR REPLACE overwrites it.
     */
    private static final String SQL_CREATE_DVRS =
        "CREATE TABLE " + ChannelGuideContentProvider.DbColumns.TABLE_DVRS + " (" +
            "    " + ChannelGuideContentProvider.DvrColumns.COL_EVENT_ID + " INTEGER NOT NULL," +
            "    " + ChannelGuideContentProvider.DvrColumns.COL_STATUS + " TEXT," +
            "PRIMARY KEY(" + ChannelGuideContentProvider.DvrColumns.COL_EVENT_ID + "))";

    private static final String SQL_DELETE_DVRS =
        "DROP TABLE IF EXISTS " + ChannelGuideContentProvider.DbColumns.TABLE_DVRS;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 300;
    public static final String DATABASE_NAME = "ChannelGuideCache.db";

    /**
     * The constructor only records the name and version; the file is opened, created or migrated
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public ChannelGuideDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_EVENTS);
        sqLiteDatabase.execSQL(SQL_CREATE_EVENTS_IDX1);
        sqLiteDatabase.execSQL(SQL_CREATE_EVENTS_IDX2);
        sqLiteDatabase.execSQL(SQL_CREATE_REQUESTS);
        sqLiteDatabase.execSQL(SQL_CREATE_DVRS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Dropping a table also drops its indexes, so onCreate can recreate idx_start_end and
        // idx_channel_type without name clashes.
        sqLiteDatabase.execSQL(SQL_DELETE_EVENTS);
        sqLiteDatabase.execSQL(SQL_DELETE_REQUESTS);
        sqLiteDatabase.execSQL(SQL_DELETE_DVRS);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper throws on a lower version; delegating to
        // onUpgrade wipes and recreates the tables instead.
        onUpgrade(db, oldVersion, newVersion);
    }

}
