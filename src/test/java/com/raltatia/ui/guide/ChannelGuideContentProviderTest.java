/*
 * Exercises ChannelGuideContentProvider through the ContentResolver: event rows read with the
 * recording status from the DVR table, the summary row under the last-modified URI, and change
 * notification to an open cursor. event() builds a full row whose start, end and modified values
 * all follow from its id, so the order and the aggregates can be predicted. Each test inserts only
 * the rows it asserts on.
 */
package com.raltatia.ui.guide;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import com.raltatia.ui.guide.ChannelGuideContentProvider.Columns;
import com.raltatia.ui.guide.ChannelGuideContentProvider.DvrColumns;
import com.raltatia.ui.guide.ChannelGuideContentProvider.LastModifiedColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideContentProviderTest {

    /**
     * For id 2 this gives start 2000, end 2900 and modified 2 on channel 7, so sorting by START
     * follows the id.
     */
    private static ContentValues event(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(Columns.ID, id);
        values.put(Columns.CHANNEL_ID, 7);
        values.put(Columns.CHANNEL_TYPE, "ott");
        values.put(Columns.NAME, name);
        values.put(Columns.DESC, "");
        values.put(Columns.START, 1000 * id);
        values.put(Columns.END, 1000 * id + 900);
        values.put(Columns.IMG, "");
        values.put(Columns.PPV, false);
        values.put(Columns.TICKET, false);
        values.put(Columns.MODIFIED, id);
        return values;
    }

    /**
     * Lists name=status per event in START order; a null status is appended as "null" by
     * StringBuilder.
     */
    private static String statuses(ContentResolver resolver) {
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = resolver.query(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                new String[]{Columns.NAME, DvrColumns.COL_STATUS}, null, null, Columns.START)) {
            while (cursor.moveToNext()) {
                result.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
            }
        }
        return result.toString();
    }

    @Test
    public void eventsCarryTheirRecordingStatusUntilTheRecordingIsDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new ContentValues[]{event(1, "News"), event(2, "Film")});
        // The DVR row refers to event 2 only through its event id.
        ContentValues dvr = new ContentValues();
        dvr.put(DvrColumns.COL_EVENT_ID, 2);
        dvr.put(DvrColumns.COL_STATUS, "scheduled");
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, new ContentValues[]{dvr});

        // News has no DVR row yet is still returned, with a null status.
        assertEquals("News=null;Film=scheduled;", statuses(resolver));

        // The id appended to the DVR URI is the event id, 2, and exactly one row is deleted.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_DVRS, 2), null, null));
        assertEquals("News=null;Film=null;", statuses(resolver));
    }

    @Test
    public void lastModifiedAnswersUnderTheNamesItDocuments() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Events 3 and 5 have modified values 3 and 5, which give the expected maximum.
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new ContentValues[]{event(3, "News"), event(5, "Film")});
        String[] names = {LastModifiedColumns.LAST_MODIFIED, LastModifiedColumns.MIN_ID, LastModifiedColumns.MAX_ID, LastModifiedColumns.COUNT};
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = resolver.query(ChannelGuideContentProvider.CONTENT_URI_LAST_MODIFIED, names, null, null, null)) {
            cursor.moveToFirst();
            for (String name : names) {
                // getColumnIndexOrThrow fails on a missing column instead of returning -1.
                result.append(name).append('=').append(cursor.getLong(cursor.getColumnIndexOrThrow(name))).append(';');
            }
        }
        // modified is the greatest MODIFIED (5), min_id and max_id are 3 and 5, and cnt counts the
        // two rows.
        assertEquals("modified=5;min_id=3;max_id=5;cnt=2;", result.toString());
    }

    @Test
    public void aQueriedCursorIsToldOfEachChange() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A one-element array lets the anonymous observer increment a count the test can read.
        int[] changes = new int[1];
        try (Cursor cursor = resolver.query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new String[]{Columns.NAME}, null, null, null)) {
            // With a null Handler the observer runs onChange on the thread that delivers the
            // notification.
            cursor.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[0]++;
                }
            });
            // Bulk insert, insert, update and delete each count once, four in total.
            resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new ContentValues[]{event(1, "News")});
            resolver.insert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, event(2, "Film"));
            ContentValues late = new ContentValues();
            late.put(Columns.NAME, "Late Film");
            // Only the name of event 2 is updated.
            resolver.update(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, 2), late, null, null);
            resolver.delete(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, 1), null, null);
        }
        assertEquals(4, changes[0]);
    }
}
