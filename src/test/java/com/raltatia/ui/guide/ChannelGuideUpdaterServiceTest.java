/*
 * Runs one full guide sync for a logged-in user and checks its three effects: the
 * ACTION_CHANNEL_GUIDE_UPDATED broadcast with its time window, event rows for channels airing now,
 * and the user's recordings in the DVR table. sync is expected to start
 * ChannelGuideUpdaterService, which the test then runs itself with the started Intent. The order
 * matters: register the receiver, sync, find the Intent, run the service, then wait for the
 * broadcast.
 */
package com.raltatia.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.ui.Wait;
import com.raltatia.ui.guide.ChannelGuideContentProvider.Columns;
import com.raltatia.ui.guide.ChannelGuideContentProvider.DvrColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideUpdaterServiceTest {

    @Test
    public void syncFillsTheGuideAndTheUsersRecordingsAndAnnouncesIt() throws Exception {
        Wait.freshBackend();
        Wait.login("alice");
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> updated = new AtomicReference<>();
        // Registered before sync so that the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.set(intent);
            }
        }, new IntentFilter(ChannelGuideUpdaterService.ACTION_CHANNEL_GUIDE_UPDATED));

        ChannelGuideUpdater.getInstance().sync(app);
        Intent started = null;
        // If the service was started more than once, the last matching Intent is kept.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ChannelGuideUpdaterService.class.getName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        // Robolectric only records started services, so the service is run here by hand.
        Robolectric.buildService(ChannelGuideUpdaterService.class, started).create().startCommand(0, 1);
        Wait.until(() -> updated.get() != null);

        int now = (int) (System.currentTimeMillis() / 1000);
        int from = updated.get().getIntExtra("from", -1);
        // from is now rounded down to a multiple of 1800 seconds: for now = 1000000000, from =
        // 999999000 and now - from = 1000, which is under 1800.
        assertTrue(from % 1800 == 0 && from <= now && now < from + 1800);
        // The window is one day: 24 * 60 * 60 = 86400 seconds.
        assertEquals(24 * 60 * 60, updated.get().getIntExtra("duration", -1));

        TreeSet<String> airing = new TreeSet<>();
        // start <= now < end selects the events airing at this moment.
        try (Cursor cursor = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                new String[]{Columns.CHANNEL_ID}, Columns.START + " <= ? AND " + Columns.END + " > ?",
                new String[]{String.valueOf(now), String.valueOf(now)}, null)) {
            while (cursor.moveToNext()) {
                airing.add(cursor.getString(0));
            }
        }
        // containsAll allows other airing channels; the set is the failure message.
        assertTrue(airing.toString(), airing.containsAll(Arrays.asList("1", "2", "3", "7")));

        TreeSet<String> recordings = new TreeSet<>();
        try (Cursor cursor = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_DVRS,
                new String[]{DvrColumns.COL_STATUS}, null, null, null)) {
            while (cursor.moveToNext()) {
                recordings.add(cursor.getString(0));
            }
        }
        // The TreeSet sorts and de-duplicates, so the string requires each of the four statuses at
        // least once and no other status.
        assertEquals("[failed, finished, pending, recording]", recordings.toString());
    }
}
