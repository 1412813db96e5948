/*
 * Feeds two song changes for one radio channel to RadioSongUpdaterService and checks what it
 * leaves behind: one local broadcast per change carrying the channel id, and a single guide row
 * for that channel holding the latest song. mChanged is filled by the receiver the test registers,
 * and songChanges reads its size to know when each service run has finished.
 */
package com.raltatia.ui.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.ui.Wait;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideContentProvider.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioSongUpdaterServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Channel ids from the song-changed broadcasts, in arrival order.
     */
    private final List<Integer> mChanged = new ArrayList<>();

    private void songChanges(String artist, String title) {
        Intent intent = new Intent(mApp, RadioSongUpdaterService.class);
        // The channel id goes in as the string "301", while the receiver reads it back from the
        // broadcast with getIntExtra.
        intent.putExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, "301");
        intent.putExtra(RadioSongUpdaterService.EXTRA_ARTIST, artist);
        intent.putExtra(RadioSongUpdaterService.EXTRA_TITLE, title);
        intent.putExtra(RadioSongUpdaterService.EXTRA_URL, "http://127.0.0.1:8990/img/radio-jazz.png");
        intent.putExtra(RadioSongUpdaterService.EXTRA_PURCHASE_URL, "http://127.0.0.1:8990/web/buy");
        // The size is taken before the run, so the wait ends on this song's own broadcast, not on
        // an earlier one.
        int before = mChanged.size();
        Robolectric.buildService(RadioSongUpdaterService.class, intent).create().startCommand(0, 1);
        Wait.until(() -> mChanged.size() > before);
    }

    @Test
    public void eachSongBecomesTheRadioChannelsCurrentRow() {
        // Registered before the first song, so neither broadcast is missed.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mChanged.add(intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, -1));
            }
        }, new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));

        songChanges("Miles Davis", "So What");
        songChanges("Nina Simone", "Feeling Good");

        // Two changes give two broadcasts, both for channel 301.
        assertEquals("[301, 301]", mChanged.toString());
        long now = System.currentTimeMillis() / 1000;
        try (Cursor cursor = mApp.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                new String[]{Columns.ID, Columns.NAME, Columns.CHANNEL_TYPE, Columns.START, Columns.END},
                Columns.CHANNEL_ID + " = ?", new String[]{"301"}, null)) {
            // After two songs there is one row, so the second song replaced the first instead of
            // adding a row.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(100000301, cursor.getInt(0));
            // The name joins artist and title with " - ", and the second song wins.
            assertEquals("Nina Simone - Feeling Good", cursor.getString(1));
            assertEquals("radio", cursor.getString(2));
            // start <= now < end means the row spans the current moment, so the song counts as
            // airing now.
            assertTrue(cursor.getLong(3) <= now && now < cursor.getLong(4));
        }
    }
}
