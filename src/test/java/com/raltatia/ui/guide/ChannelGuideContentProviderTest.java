package com.raltatia.ui.guide;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.raltatia.ui.guide.ChannelGuideContentProvider.Columns;
import com.raltatia.ui.guide.ChannelGuideContentProvider.DvrColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideContentProviderTest {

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
        values.put(Columns.TICKING, false);
        values.put(Columns.MODIFIED, id);
        return values;
    }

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
        ContentValues dvr = new ContentValues();
        dvr.put(DvrColumns.COL_EVENT_ID, 2);
        dvr.put(DvrColumns.COL_STATUS, "scheduled");
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, new ContentValues[]{dvr});

        assertEquals("News=null;Film=scheduled;", statuses(resolver));

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_DVRS, 2), null, null));
        assertEquals("News=null;Film=null;", statuses(resolver));
    }
}
