package com.raltatia.ui.guide;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the guide cache (ChannelGuideContentProvider) from the backend: the events of all channels
 * for the next day from the current half hour, and the recordings of the logged-in user (none
 * for guests). Each fetched window is noted in the requests table, tagged with the user whose
 * tickets the rows carry; fetching the same window again for the same user only asks for the
 * events modified since the newest one cached. Then CHANNEL_GUIDE_UPDATED is broadcast locally
 * with the window as "from" and "duration" (Unix seconds). Started by ChannelGuideUpdater.sync
 * and after a login; requests wait on the worker thread.
 */
public class ChannelGuideUpdaterService extends IntentService {
    private static final String TAG = ChannelGuideUpdaterService.class.getName();

    public static final String ACTION_CHANNEL_GUIDE_UPDATED = "com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_DURATION = "duration";

    /**
     * Seconds of guide fetched per sync: a day from the current half hour, where the guide's first
     * two-hour window starts.
     */
    private static final int WINDOW = 24 * 60 * 60;
    /**
     * Events that ended longer ago than this before the window are dropped from the cache.
     */
    private static final int KEEP = 24 * 60 * 60;
    private static final int TIMEOUT_SECONDS = 30;
    private static final String CHANNEL_TYPE_RADIO = "radio";

    public ChannelGuideUpdaterService() {
        super("channel-guide-updater-service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Minute-floored Unix seconds, so every run within the same half hour gets the same window
        // and finds its earlier request row.
        int now = Utils.getMinFromTs();
        // Floors to a multiple of 1800 s, e.g. 12:47:00 gives 12:30:00. Unix time carries no zone,
        // so this is the half hour in UTC.
        int from = now - now % 1800;
        int to = from + WINDOW;

        Api api = Api.getInstance(this);
        // Recordings are updated even when the events fail. The broadcast goes out if either
        // succeeded, and it carries the events window even when only the recordings changed.
        boolean eventsUpdated = updateEvents(api, from, to);
        boolean dvrsUpdated = updateDvrs(api);

        if (eventsUpdated || dvrsUpdated) {
            Intent broadcastIntent = new Intent(ACTION_CHANNEL_GUIDE_UPDATED);
            broadcastIntent.putExtra(EXTRA_FROM, from);
            broadcastIntent.putExtra(EXTRA_DURATION, to - from);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * @return true when the window's events were fetched and stored
     */
    private boolean updateEvents(Api api, int from, int to) {
        ContentResolver contentResolver = getContentResolver();
        // Guests get the empty tag. A window cached under another user's name does not match, so a
        // new user gets a full fetch rather than changes layered on rows carrying another user's
        // tickets.
        String tag = api.isLoggedIn() ? getSharedPreferences(Api.PREFERENCES_FILE, MODE_PRIVATE).getString(Api.PREFERENCES_USERNAME, "") : "";

        long since = 0;
        // Matches only a request row covering the whole window for this tag. Anything less leaves
        // since at 0, which means a full fetch.
        Cursor requests = contentResolver.query(ChannelGuideContentProvider.CONTENT_URI_REQUESTS,
                new String[]{ChannelGuideContentProvider.DbColumns.COL_ID},
                ChannelGuideContentProvider.RequestColumns.START + " <= ? AND " + ChannelGuideContentProvider.RequestColumns.END + " >= ? AND "
                        + ChannelGuideContentProvider.RequestColumns.TAG + " = ?",
                new String[]{String.valueOf(from), String.valueOf(to), tag}, null);
        if (requests != null) {
            if (requests.getCount() > 0) {
                // The mark is the newest modification among all cached non-radio events, not only
                // those inside the window.
                since = getLastModified(contentResolver);
            }
            requests.close();
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future is both listener and error listener, so get returns the answer or throws
        // ExecutionException carrying the error.
        api.getGuideEvents(from, to, since, future, future);
        JSONObject response = waitFor(future);
        if (response == null) {
            return false;
        }
        try {
            // On a non-200 status nothing is stored and no request row is written, so the next run
            // fetches the full window again.
            if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Guide events: " + response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                return false;
            }
            JSONArray events = response.getJSONArray("events");
            ContentValues[] values = new ContentValues[events.length()];
            // A missing required field throws and abandons the whole batch before bulkInsert, so
            // one answer never half fills the cache.
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                boolean ppv = event.optBoolean("ppv", false);
                values[i] = new ContentValues();
                values[i].put(ChannelGuideContentProvider.Columns.ID, event.getInt("id"));
                values[i].put(ChannelGuideContentProvider.Columns.CHANNEL_ID, event.getInt("channel_id"));
                values[i].put(ChannelGuideContentProvider.Columns.CHANNEL_TYPE, event.optString("channel_type", ""));
                values[i].put(ChannelGuideContentProvider.Columns.NAME, event.getString("name"));
                values[i].put(ChannelGuideContentProvider.Columns.DESC, event.optString("description", ""));
                values[i].put(ChannelGuideContentProvider.Columns.START, event.getInt("start"));
                values[i].put(ChannelGuideContentProvider.Columns.END, event.getInt("end"));
                values[i].put(ChannelGuideContentProvider.Columns.IMG, event.optString("img", ""));
                values[i].put(ChannelGuideContentProvider.Columns.PPV, ppv);
                // Like the backend's event reader: a pay-per-view event without the flag is not bought
                values[i].put(ChannelGuideContentProvider.Columns.TICKET, event.optBoolean("ticket", !ppv));
                // An event without a modification time is stored with 0 and so never raises the
                // since mark.
                values[i].put(ChannelGuideContentProvider.Columns.MODIFIED, event.optLong("modified", 0));
            }
            // An empty answer, normal for an incremental fetch with no changes, still counts as
            // success and still records the window.
            if (values.length > 0) {
                contentResolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, values);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Guide events: " + (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
            return false;
        }

        // Written only after the events were stored. Every failure above returns first, so only a
        // successful fetch can make later fetches incremental.
        ContentValues request = new ContentValues();
        request.put(ChannelGuideContentProvider.RequestColumns.START, from);
        request.put(ChannelGuideContentProvider.RequestColumns.END, to);
        request.put(ChannelGuideContentProvider.RequestColumns.TAG, tag);
        contentResolver.insert(ChannelGuideContentProvider.CONTENT_URI_REQUESTS, request);

        // Past windows and long-ended events go; the radio rows belong to the song updater
        contentResolver.delete(ChannelGuideContentProvider.CONTENT_URI_REQUESTS,
                ChannelGuideContentProvider.RequestColumns.END + " < ?", new String[]{String.valueOf(from)});
        // E.g. with the window starting at 12:30 today, non-radio events that ended before 12:30
        // yesterday are removed.
        contentResolver.delete(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                ChannelGuideContentProvider.Columns.END + " < ? AND " + ChannelGuideContentProvider.Columns.CHANNEL_TYPE + " != ?",
                new String[]{String.valueOf(from - KEEP), CHANNEL_TYPE_RADIO});
        return true;
    }

    /**
     * @return the newest modification time of the cached guide events, 0 when there are none
     */
    private long getLastModified(ContentResolver contentResolver) {
        long lastModified = 0;
        // Radio rows are left out so their modification times cannot move the mark for guide
        // events. A NULL value or an empty cursor gives 0.
        Cursor cursor = contentResolver.query(ChannelGuideContentProvider.CONTENT_URI_LAST_MODIFIED,
                new String[]{ChannelGuideContentProvider.LastModifiedColumns.LAST_MODIFIED},
                ChannelGuideContentProvider.Columns.CHANNEL_TYPE + " != ?", new String[]{CHANNEL_TYPE_RADIO}, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                lastModified = cursor.getLong(0);
            }
            cursor.close();
        }
        return lastModified;
    }

    /**
     * Replaces the cached recordings with the user's; a guest, or a key the server no longer
     * knows, has none. The cache names a finished recording "finished".
     *
     * @return true when the recordings were stored or cleared
     */
    private boolean updateDvrs(Api api) {
        ContentResolver contentResolver = getContentResolver();
        // A guest's recordings are cleared without asking the server. This counts as an update, so
        // the broadcast still goes out.
        if (!api.isLoggedIn()) {
            contentResolver.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, null);
            return true;
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        api.getDvrFiles(future, future);
        JSONObject response = waitFor(future);
        if (response == null) {
            return false;
        }
        try {
            int status = response.getInt("status");
            // A 401 means the key is no longer known, and clearing the list counts as success.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                contentResolver.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, null);
                return true;
            } else if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Recordings: " + response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                return false;
            }
            JSONArray results = response.getJSONArray("results");
            ContentValues[] values = new ContentValues[results.length()];
            for (int i = 0; i < results.length(); i++) {
                JSONObject dvr = results.getJSONObject(i);
                String dvrStatus = dvr.getString("status");
                values[i] = new ContentValues();
                // A recording without an event id throws here, before the delete below, so a
                // malformed answer keeps the previous list.
                values[i].put(ChannelGuideContentProvider.DvrColumns.COL_EVENT_ID, dvr.getJSONObject("event").getInt("id"));
                values[i].put(ChannelGuideContentProvider.DvrColumns.COL_STATUS, dvrStatus.equals("ready") ? "finished" : dvrStatus);
            }
            contentResolver.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, null);
            if (values.length > 0) {
                contentResolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, values);
            }
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Recordings: " + (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
            return false;
        }
    }

    /**
     * Waits for the answer on this worker thread (answers are delivered on the main thread).
     *
     * @return the answer, or null after a network failure or a timeout
     */
    @Nullable
    private JSONObject waitFor(RequestFuture<JSONObject> future) {
        try {
            // Each request waits up to 30 s, so a run making both requests can hold the worker
            // thread for about a minute.
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared. The caller treats null as a failed
            // fetch.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            Log.e(TAG, "No answer from the backend: " + e.toString());
        }
        return null;
    }
}
