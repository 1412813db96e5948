/*
 * Turns a song-change intent for a radio channel into a single events row in the channel guide
 * provider, then tells listeners in the same process. onHandleIntent reads the channel id and song
 * fields and builds ContentValues. It checks by id whether the row exists, inserts or updates it,
 * and only then sends a local broadcast, so receivers that re-query already see the new song. As
 * an IntentService it handles one intent at a time on a worker thread.
 */
package com.raltatia.ui.gcm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;

public class RadioSongUpdaterService extends IntentService {

    public static final String ACTION_RADIO_SONG_CHANGED = "com.raltatia.ui.service.RADIO_SONG_CHANGED";

    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PURCHASE_URL = "purchase_url";

    private static final String TAG = RadioSongUpdaterService.class.getCanonicalName();

    public RadioSongUpdaterService() {
        super("radio-song-updater-service");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The channel id arrives as a string extra, and Integer.parseInt throws
        // NumberFormatException if it is absent or not a decimal number, which ends the intent
        // before any write.
        final int channelId = Integer.parseInt(intent.getStringExtra(EXTRA_CHANNEL_ID));
        String title = intent.getStringExtra(EXTRA_TITLE);
        String artist = intent.getStringExtra(EXTRA_ARTIST);
        String url = intent.getStringExtra(EXTRA_URL);
        String purchaseUrl = intent.getStringExtra(EXTRA_PURCHASE_URL);
        Log.d(TAG, "radio song changed for channel " + channelId + ": " + artist + " - " + title + " => " + purchaseUrl);

        // Radio events get a synthetic id derived from the channel id
        final int eventId = 100000000 + channelId;
        ContentValues values = new ContentValues();
        int now = Utils.getMinFromTs();
        // Example: channel 7 gives event id 100000007, and the same channel always maps to the
        // same row, so each new song overwrites the previous one.
        values.put                (ChannelGuideContentProvider.Columns.ID,           eventId);
        values.put                (ChannelGuideContentProvider.Columns.CHANNEL_ID,   channelId);
        values.put                (ChannelGuideContentProvider.Columns.CHANNEL_TYPE, "radio");
        values.put                (ChannelGuideContentProvider.Columns.NAME,         artist + " - " + title);
        values.put                (ChannelGuideContentProvider.Columns.DESC,         "");
        values.put                (ChannelGuideContentProvider.Columns.START,        now);
        // END is START plus 7200 (60 * 60 * 2) in whatever unit Utils.getMinFromTs returns; for
        // example, 1000 gives 8200.
        values.put                (ChannelGuideContentProvider.Columns.END,          now + 60 * 60 * 2);
        values.put                (ChannelGuideContentProvider.Columns.IMG,          url == null ? "" : url);
        values.put                (ChannelGuideContentProvider.Columns.PURCHASE_URL, purchaseUrl == null ? "" : purchaseUrl);
        values.put                (ChannelGuideContentProvider.Columns.PPV,          false);
        values.put                (ChannelGuideContentProvider.Columns.TICKET,       true);
        values.put                (ChannelGuideContentProvider.Columns.MODIFIED,     0);

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId), new String[]{ChannelGuideContentProvider.Columns.ID}, null, null, null);
        // A null cursor or zero rows means no row has this id yet, so the values go in through the
        // events collection URI; otherwise the id URI updates just that row.
        if (cursor == null || cursor.getCount() <= 0) {
            getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, values);
        } else {
            getContentResolver().update(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId), values, null, null);
        }
        if (cursor != null) {
            cursor.close();
        }

        // The channel id goes out as an int extra, although it came in as a string, so receivers
        // must read it with getIntExtra.
        Intent broadcastIntent = new Intent(ACTION_RADIO_SONG_CHANGED);
        broadcastIntent.putExtra(EXTRA_CHANNEL_ID, channelId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

}
