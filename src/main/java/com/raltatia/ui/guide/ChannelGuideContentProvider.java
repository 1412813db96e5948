/*
 * Serves the cached channel guide from one SQLite database through content URIs for three tables,
 * events, requests and dvrs, plus a last_modified summary that only query accepts. The static
 * UriMatcher maps each URI to a code, and every operation switches on that code. The code picks
 * the table and, for URIs ending in a number, adds an id condition; unmatched URIs throw
 * IllegalArgumentException. Inserts, and updates or deletes that touch rows, notify observers of
 * the given URI, and cursors from query register on their URI so they can reload. The nested
 * classes hold column names shared with ChannelGuideDbHelper and callers.
 */
package com.raltatia.ui.guide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelGuideContentProvider extends ContentProvider {

    /**
     * Every content URI and matcher entry here is built on this authority, and it must equal the
     * authority the provider is declared under for the resolver to route calls to this class.
     */
    private static final String AUTHORITY = "tv.nkt.live.guide.contentprovider";
    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri CONTENT_URI_REQUESTS = Uri.parse("content://" + AUTHORITY + "/requests");
    public static final Uri CONTENT_URI_DVRS = Uri.parse("content://" + AUTHORITY + "/dvrs");
    public static final Uri CONTENT_URI_LAST_MODIFIED = Uri.parse("content://" + AUTHORITY + "/last_modified");

    /**
     * These are the match codes that sURIMatcher produces and every operation switches on; the
     * values only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int ALL_EVENTS = 10;
    private static final int EVENT_ID = 20;
    private static final int ALL_REQUESTS = 30;
    private static final int REQUEST_ID = 40;
    private static final int ALL_DVRS = 50;
    private static final int DVR_ID = 60;
    private static final int LAST_MODIFIED = 70;

    /**
     * getType returns these MIME types: a dir type for each collection URI and an item type for
     * each id URI.
     */
    public static final String CONTENT_TYPE_EVENTS  = "vnd.android.cursor.dir/events";
    public static final String CONTENT_ITEM_TYPE_EVENTS = "vnd.android.cursor.item/event";
    public static final String CONTENT_TYPE_REQUESTS  = "vnd.android.cursor.dir/requests";
    public static final String CONTENT_ITEM_TYPE_REQUESTS = "vnd.android.cursor.item/request";
    public static final String CONTENT_TYPE_DVRS = "vnd.android.cursor.dir/dvrs";
    public static final String CONTENT_ITEM_TYPE_DVRS = "vnd.android.cursor.item/dvr";

    /**
     * In the patterns, '#' matches only a numeric segment, so getLastPathSegment() on a matched id
     * URI is digits when it is pasted into the SQL below.
     */
    private static final UriMatcher sURIMatcher;
    static {
        // Initialize the UriMatcher.
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // GET all events
        sURIMatcher.addURI(AUTHORITY, "events", ALL_EVENTS); // all
        // GET a particular event
        sURIMatcher.addURI(AUTHORITY, "events/#", EVENT_ID); // one
        // GET all requests
        sURIMatcher.addURI(AUTHORITY, "requests", ALL_REQUESTS); // all
        // GET a particular request
        sURIMatcher.addURI(AUTHORITY, "requests/#", REQUEST_ID); // one
        // GET all DVRs
        sURIMatcher.addURI(AUTHORITY, "dvrs", ALL_DVRS); // all
        // GET a particular DVRs
        sURIMatcher.addURI(AUTHORITY, "dvrs/#", DVR_ID); // one
        // GET last modified and min, max id, count
        sURIMatcher.addURI(AUTHORITY, "last_modified", LAST_MODIFIED);
    }

    /**
     * The helper creates or upgrades the database on the first getWritableDatabase call, and every
     * operation in this class makes that call.
     */
    private ChannelGuideDbHelper mChannelGuideDbHelper;

    @Override
    public boolean onCreate() {
        mChannelGuideDbHelper = new ChannelGuideDbHelper(getContext());
        return false;
    }

    /**
     * SQLiteQueryBuilder builds the FROM and WHERE parts for each URI, and the caller's
     * projection, selection, arguments and sort order pass through unchanged. No GROUP BY or
     * HAVING is applied, so the last_modified aggregates come back as one row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case ALL_EVENTS:
                // The left join keeps events that have no dvrs row, and their status column then
                // reads NULL; with a null projection the cursor also carries the dvrs columns.
                queryBuilder.setTables("events LEFT JOIN dvrs ON events.id = dvrs.event_id");
                break;
            case EVENT_ID:
                // appendWhere is ANDed with any caller selection, so events/5 with selection start
                // < ? queries (id=5) AND (start < ?).
                queryBuilder.appendWhere(Columns.ID + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("events");
                break;
            case ALL_REQUESTS:
                queryBuilder.setTables("requests");
                break;
            case REQUEST_ID:
                queryBuilder.appendWhere(Columns.ID + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("requests");
                break;
            case ALL_DVRS:
                queryBuilder.setTables("dvrs");
                break;
            case DVR_ID:
                // dvrs rows are keyed by event id, so dvrs/42 selects the DVR entry of event 42.
                queryBuilder.appendWhere(DvrColumns.COL_EVENT_ID + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("dvrs");
                break;
            case LAST_MODIFIED:
                queryBuilder.setTables("events");
                Map<String,String> projectionMap = new HashMap<>();
                // Callers must request these alias names in the projection; the map turns them
                // into aggregate expressions that keep the alias as their column name.
                projectionMap.put(LastModifiedColumns.LAST_MODIFIED, "MAX(" + Columns.MODIFIED +") AS " + LastModifiedColumns.LAST_MODIFIED);
                projectionMap.put(LastModifiedColumns.MIN_ID, "MIN(" + Columns.ID +") AS " + LastModifiedColumns.MIN_ID);
                projectionMap.put(LastModifiedColumns.MAX_ID, "MAX(" + Columns.ID +") AS " + LastModifiedColumns.MAX_ID);
                projectionMap.put(LastModifiedColumns.COUNT, "COUNT(" + Columns.ID +") AS " + LastModifiedColumns.COUNT);
                // On an empty events table the aggregates still return one row, with NULL for
                // modified, min_id and max_id and 0 for cnt.
                queryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mChannelGuideDbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The notification URI also covers descendants, so a cursor from the events URI reloads
        // after a change notified on events/5, as RadioSongUpdaterService causes.
        return cursor;
    }

    /**
     * Only the six table URIs have types; last_modified falls to the default case and throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case ALL_EVENTS:
                return CONTENT_TYPE_EVENTS;
            case EVENT_ID:
                return CONTENT_ITEM_TYPE_EVENTS;
            case ALL_REQUESTS:
                return CONTENT_TYPE_REQUESTS;
            case REQUEST_ID:
                return CONTENT_ITEM_TYPE_REQUESTS;
            case ALL_DVRS:
                return CONTENT_TYPE_DVRS;
            case DVR_ID:
                return CONTENT_ITEM_TYPE_DVRS;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = mChannelGuideDbHelper.getWritableDatabase();
        long id;
        String path;
        switch (uriType) {
            case ALL_EVENTS:
                path = "events";
                id = sqLiteDatabase.insert(path, null, values);
                break;
            case ALL_REQUESTS:
                path = "requests";
                id = sqLiteDatabase.insert(path, null, values);
                break;
            case ALL_DVRS:
                path = "dvrs";
                id = sqLiteDatabase.insert(path, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(path + "/" + id);
    }

    /**
     * All rows are written in one transaction with a single compiled INSERT OR REPLACE, so a row
     * whose key already exists is replaced whole. Only the events and dvrs collections are
     * accepted, and the requests collection and id URIs throw. Observers are notified once, after
     * the commit.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase sqLiteDatabase = mChannelGuideDbHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case ALL_EVENTS:
                try {
                    sqLiteDatabase.beginTransaction();
                    // This statement lists eleven columns and leaves out purchase_url, so an
                    // events row written or replaced here ends up with purchase_url NULL.
                    SQLiteStatement statement = sqLiteDatabase.compileStatement(
                            "INSERT OR REPLACE INTO " + DbColumns.TABLE_EVENTS + " (" +
                                    DbColumns.COL_ID + ", " +
                                    DbColumns.COL_CHANNEL_ID + ", " +
                                    DbColumns.COL_CHANNEL_TYPE + ", " +
                                    DbColumns.COL_NAME + ", " +
                                    DbColumns.COL_DESC + ", " +
                                    DbColumns.COL_START + ", " +
                                    DbColumns.COL_END + ", " +
                                    DbColumns.COL_IMG + ", " +
                                    DbColumns.COL_PPV + ", " +
                                    DbColumns.COL_TICKET + ", " +
                                    DbColumns.COL_MODIFIED + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    );
                    // Every value must carry all eleven keys with non-null values: a missing
                    // number or boolean fails on unboxing with NullPointerException, and
                    // bindString rejects null with IllegalArgumentException.
                    for (ContentValues value : values) {
                        statement.clearBindings();
                        statement.bindLong(1, value.getAsLong(Columns.ID));
                        statement.bindLong(2, value.getAsLong(Columns.CHANNEL_ID));
                        statement.bindString(3, value.getAsString(Columns.CHANNEL_TYPE));
                        statement.bindString(4, value.getAsString(Columns.NAME));
                        statement.bindString(5, value.getAsString(Columns.DESC));
                        statement.bindLong(6, value.getAsLong(Columns.START));
                        statement.bindLong(7, value.getAsLong(Columns.END));
                        statement.bindString(8, value.getAsString(Columns.IMG));
                        // Booleans are stored as 1 or 0, matching the INTEGER DEFAULT 0 ppv and
                        // ticket columns.
                        if (value.getAsBoolean(Columns.PPV)) {
                            statement.bindLong(9, 1);
                        } else {
                            statement.bindLong(9, 0);
                        }
                        if (value.getAsBoolean(Columns.TICKET)) {
                            statement.bindLong(10, 1);
                        } else {
                            statement.bindLong(10, 0);
                        }
                        statement.bindLong(11, value.getAsLong(Columns.MODIFIED));
                        statement.executeInsert();
                    }
                    statement.close();
                    // If any row throws, this line is skipped, and endTransaction in the finally
                    // block rolls back every row of the batch.
                    sqLiteDatabase.setTransactionSuccessful();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                break;
            case ALL_DVRS:
                try {
                    sqLiteDatabase.beginTransaction();
                    // Because event_id is the key, a second status for the same event replaces the
                    // first, which keeps one dvrs row per event.
                    SQLiteStatement statement = sqLiteDatabase.compileStatement(
                            "INSERT OR REPLACE INTO " + DbColumns.TABLE_DVRS + " (" +
                                    DbColumns.COL_EVENT_ID + ", " +
                                    DbColumns.COL_DVR_STATUS + ") VALUES (?, ?)"
                    );
                    for (ContentValues value : values) {
                        statement.clearBindings();
                        statement.bindLong(1, value.getAsLong(DvrColumns.COL_EVENT_ID));
                        statement.bindString(2, value.getAsString(DvrColumns.COL_STATUS));
                        statement.executeInsert();
                    }
                    statement.close();
                    sqLiteDatabase.setTransactionSuccessful();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The return value is the input length, not a count from SQLite; an empty array commits an
        // empty transaction, returns 0 and still notifies observers.
        return values.length;
    }

    /**
     * Id URIs delete by key and combine any caller selection with AND, so events/5 with selection
     * start < ? becomes id = 5 AND start < ?. Collection URIs pass the selection straight through,
     * and a null selection there deletes every row. Observers are notified only when at least one
     * row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = mChannelGuideDbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case ALL_EVENTS:
                rowsDeleted = sqLiteDatabase.delete("events", selection, selectionArgs);
                break;
            case EVENT_ID:
                String eventId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // Caller arguments are dropped here, because this condition has no
                    // placeholders.
                    rowsDeleted = sqLiteDatabase.delete("events", Columns.ID + " = " + eventId, null);
                } else {
                    rowsDeleted = sqLiteDatabase.delete("events", Columns.ID + " = " + eventId + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsDeleted = sqLiteDatabase.delete("requests", selection, selectionArgs);
                break;
            case REQUEST_ID:
                String requestId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete("requests", Columns.ID + " = " + requestId, null);
                } else {
                    rowsDeleted = sqLiteDatabase.delete("requests", Columns.ID + " = " + requestId + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsDeleted = sqLiteDatabase.delete("dvrs", selection, selectionArgs);
                break;
            case DVR_ID:
                String dvrId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // The dvrs id segment is an event id, so it is matched against event_id.
                    rowsDeleted = sqLiteDatabase.delete("dvrs", DvrColumns.COL_EVENT_ID + " = " + dvrId, null);
                } else {
                    rowsDeleted = sqLiteDatabase.delete("dvrs", DvrColumns.COL_EVENT_ID + " = " + dvrId + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Works like delete: the same table choice, the same id-plus-selection clause, and
     * notification only when rows changed. A null selection on a collection URI updates every row.
     * RadioSongUpdaterService updates through events/<id> with no selection, which gives WHERE id
     * = <id>.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = mChannelGuideDbHelper.getWritableDatabase();
        int rowsUpdated;
        switch (uriType) {
            case ALL_EVENTS:
                rowsUpdated = sqLiteDatabase.update("events", values, selection, selectionArgs);
                break;
            case EVENT_ID:
                String eventId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqLiteDatabase.update("events", values, Columns.ID + " = " + eventId, null);
                } else {
                    rowsUpdated = sqLiteDatabase.update("events", values, Columns.ID + " = " + eventId + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsUpdated = sqLiteDatabase.update("requests", values, selection, selectionArgs);
                break;
            case REQUEST_ID:
                String requestId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqLiteDatabase.update("requests", values, Columns.ID + " = " + requestId, null);
                } else {
                    rowsUpdated = sqLiteDatabase.update("requests", values, Columns.ID + " = " + requestId + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsUpdated = sqLiteDatabase.update("dvrs", values, selection, selectionArgs);
                break;
            case DVR_ID:
                String dvrId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqLiteDatabase.update("dvrs", values, DvrColumns.COL_EVENT_ID + " = " + dvrId, null);
                } else {
                    rowsUpdated = sqLiteDatabase.update("dvrs", values, DvrColumns.COL_EVENT_ID + " = " + dvrId + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Callers use these keys in ContentValues and projections for events. Their strings equal the
     * DbColumns names, so the values pass to SQLiteDatabase unchanged, and purchase_url is named
     * only here.
     */
    public static final class Columns {
        public static final String ID = "id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String CHANNEL_TYPE = "channel_type";
        public static final String NAME = "name";
        public static final String DESC = "description";
        public static final String START = "start";
        public static final String END = "end";
        public static final String IMG  = "img";
        public static final String PURCHASE_URL = "purchase_url";
        public static final String PPV = "ppv";
        /**
         * Whether the user holds a ticket for the pay-per-view event.
         */
        public static final String TICKET = "ticket";
        public static final String MODIFIED = "modified";
    }

    /**
     * These are the requests table columns besides its id; the schema makes start and end unique
     * together.
     */
    public static final class RequestColumns {
        public static final String START = "start";
        public static final String END = "end";
        public static final String TAG = "tag";
    }

    /**
     * The dvrs column names serve both as ContentValues keys and in SQL text.
     */
    public static final class DvrColumns {
        public static final String COL_EVENT_ID = "event_id";
        public static final String COL_STATUS = "status";
    }

    /**
     * A last_modified projection must use these alias names; LAST_MODIFIED is the same string as
     * the events modified column, so the MAX alias reads like that column.
     */
    public static final class LastModifiedColumns {
        public static final String LAST_MODIFIED = "modified";
        public static final String MIN_ID = "min_id";
        public static final String MAX_ID = "max_id";
        public static final String COUNT = "cnt";
    }

    /**
     * bulkInsert and ChannelGuideDbHelper use these table and column names in SQL text. Renaming
     * one changes the schema, and an existing database is only rebuilt when DATABASE_VERSION
     * changes.
     */
    public static final class DbColumns {
        public static final String TABLE_EVENTS = "events";
        public static final String COL_ID = "id";
        public static final String COL_CHANNEL_ID = "channel_id";
        public static final String COL_CHANNEL_TYPE = "channel_type";
        public static final String COL_NAME = "name";
        public static final String COL_DESC = "description";
        public static final String COL_START = "start";
        public static final String COL_END = "end";
        public static final String COL_IMG  = "img";
        public static final String COL_PPV = "ppv";
        public static final String COL_TICKET = "ticket";
        public static final String COL_MODIFIED = "modified";

        public static final String TABLE_DVRS = "dvrs";
        public static final String COL_EVENT_ID = "event_id";
        public static final String COL_DVR_STATUS = "status";

        public static final String TABLE_REQUESTS = "requests";
    }

}
