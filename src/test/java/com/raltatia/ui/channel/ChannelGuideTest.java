/*
 * Drives the channel guide of ChannelActivity through a signed-in session and then a guest view.
 * The programmes helper reads News One's events directly from the server's guide endpoint, row and
 * names read the cells the RecyclerView shows, and open, tap and toast act as remote keys, fingers
 * and a toast check. The single test compares the guide window with the server list, records a
 * future programme, hits the DVR limit in the next window, cancels the recording and logs out.
 * Each step relies on the activity, cache and server state the step before left, so their order
 * matters.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;
import com.raltatia.ui.helper.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * The guide opened as the callers open it (INITIAL_FRAGMENT 258), its cache filled by the
 * guide updater from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelGuideTest {
    /**
     * Assigned by the test before any helper that reads views runs; row, text and open all use it.
     */
    private ChannelActivity mActivity;

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** The stand-in's News One programmes of the two hours from the given half hour: names, then ids. */
    private static List<String> programmes(long from) throws Exception {
        // Asks for a two-hour window of 7200 seconds from a Unix time in seconds, e.g. from=1000
        // gives to=8200.
        try (InputStream in = new URL("http://127.0.0.1:8990/api/guide?from=" + from + "&to=" + (from + 7200)).openStream()) {
            JSONArray events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                // Only channel_id 1 is kept, matching row 0 of the guide the test reads.
                if (events.getJSONObject(i).getInt("channel_id") == 1) {
                    names.add(events.getJSONObject(i).getString("name"));
                    ids.add(events.getJSONObject(i).getString("id"));
                }
            }
            // Ids go after names, so the first half holds names and the second ids; callers take
            // subList(0, size / 2) for names and the last element for the last event's id.
            names.addAll(ids);
            return names;
        }
    }

    /** The cells of a channel's row in the guide. */
    private List<TextView> row(int position) {
        // findViewHolderForAdapterPosition gives null when that row is not laid out; an empty
        // LinearLayout is then used so the method returns an empty list instead of failing.
        RecyclerView.ViewHolder holder = ((RecyclerView) mActivity.findViewById(R.id.guide_container)).findViewHolderForAdapterPosition(position);
        List<TextView> cells = new ArrayList<>();
        ViewGroup events = holder == null ? new LinearLayout(mActivity) : holder.itemView.findViewById(R.id.events);
        for (int i = 0; i < events.getChildCount(); i++) {
            // Each child of R.id.events is a container whose first child is the cell's TextView.
            cells.add((TextView) ((ViewGroup) events.getChildAt(i)).getChildAt(0));
        }
        return cells;
    }

    private String names(int position) {
        // Every title, the last included, is followed by ", ", which is why the expected windows
        // are built with a trailing ", ".
        return row(position).stream().map(cell -> cell.getText() + ", ").collect(Collectors.joining());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Focuses a cell as the remote does (from another row), waits for its details and opens them. */
    private void open(TextView cell) {
        // Focusing a cell of row 1 first makes the focus on the target a real change, so the
        // details pane updates even when the target already had focus; each wait checks the shown
        // title before moving on.
        TextView other = row(1).get(0);
        other.requestFocus();
        Wait.until(() -> text(R.id.selected_event_title).equals(other.getText().toString()));
        cell.requestFocus();
        Wait.until(() -> text(R.id.selected_event_title).equals(cell.getText().toString()));
        // The click comes only after the details show this cell, so the popup opened is this
        // cell's.
        cell.performClick();
    }

    /** Taps a cell as a finger does. */
    private static void tap(TextView cell) {
        // A DOWN then UP pair inside the cell at (1, 1), with zero times, makes up one tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Wait.until(() -> true);
    }

    private static void toast(String text) {
        // Matches by prefix, so callers pass only the fixed start of the message; the reset
        // afterwards keeps the next call from matching this same toast.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
        ShadowToast.reset();
    }

    /** The recording of the event as the cache and as the stand-in (through the app's Api) know it. */
    private static String recording(String eventId) {
        Context context = RuntimeEnvironment.getApplication();
        String cached = "none";
        // Looks up the DVR row for the event id in the guide content provider; cached stays "none"
        // when there is no row.
        try (Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_DVRS,
                Long.parseLong(eventId)), new String[]{ChannelGuideContentProvider.DvrColumns.COL_STATUS}, null, null, null)) {
            if (cursor.moveToFirst()) {
                cached = cursor.getString(0);
            }
        }
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // The error listener is null, so this relies on error answers reaching the success
        // listener, as ApiTest checks.
        Api.getInstance(context).getDvr(Integer.parseInt(eventId), answer::set, null);
        Wait.until(() -> answer.get() != null);
        JSONObject dvr = answer.get().optJSONObject("dvr");
        // Gives cache/server, e.g. "pending/pending" after recording and "none/404" after
        // cancelling, where 404 is the status of an answer with no dvr object.
        return cached + "/" + (dvr == null ? answer.get().optString("status") : dvr.optString("status"));
    }

    @Test
    public void showsTheCachedWindowsAndRecordsAFutureEventForAUserOnly() throws Exception {
        // Signed in before the guide opens, so the popup offers recording.
        Wait.login("alice");
        Calendar now = Calendar.getInstance();
        // Rounds the minutes down to the half hour, e.g. 14:47:32 becomes 14:30:00; milliseconds
        // are not cleared but drop out in the division by 1000.
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) / 30 * 30);
        now.set(Calendar.SECOND, 0);
        long from = now.getTimeInMillis() / 1000;
        List<String> first = programmes(from);
        // The following two hours, which DPAD_RIGHT from the last cell is expected to show.
        List<String> second = programmes(from + 7200);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("INITIAL_FRAGMENT", 258);
        intent.putExtra("channel_id", 1);
        mActivity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        Wait.until(() -> mActivity.findViewById(R.id.guide_container) != null);
        // Runs the guide updater once with flags 0 and start id 1 to fill the content provider the
        // guide reads its rows from.
        Robolectric.buildService(ChannelGuideUpdaterService.class).create().startCommand(0, 1);
        String window = String.join(", ", first.subList(0, first.size() / 2)) + ", ";
        // Holds only when row 0 lists exactly the names of the server's first window, in order.
        Wait.until(() -> names(0).equals(window));

        // a future programme: its details, its popup, recorded on the server and in the cache
        List<TextView> cells = row(0);
        TextView later = cells.get(cells.size() - 1);
        // The last cell of the window is the future programme, and its id is the last entry of
        // first, since ids follow names there.
        String laterId = first.get(first.size() - 1);
        String laterName = later.getText().toString();
        // by touch, as on a phone: a first tap selects the programme, the next opens its popup
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        tap(later);
        Wait.until(() -> text(R.id.selected_event_title).equals(laterName));
        // After one tap the popup is still hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_container).getVisibility());
        tap(later);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.popup_event_container).getVisibility());
        // The popup shows the title, channel number and name, and a Record action for a programme
        // not yet recorded.
        assertEquals(later.getText() + " | 101 News One | Record", text(R.id.popup_event_title) + " | "
                + text(R.id.popup_event_channel_title) + " | " + text(R.id.popup_event_action_button));
        mActivity.findViewById(R.id.popup_event_action_button).performClick();
        toast("Recording set for ");
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_container).getVisibility());
        // Both the cache and the server hold the new recording as pending.
        assertEquals("pending/pending", recording(laterId));

        // the next window; a second recording is past alice's DVR limit of 5
        later.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        String next = String.join(", ", second.subList(0, second.size() / 2)) + ", ";
        Wait.until(() -> names(0).equals(next));
        open(row(0).get(row(0).size() - 1));
        mActivity.findViewById(R.id.popup_event_action_button).performClick();
        // The server refuses the second recording, and its message reaches the user as a toast.
        toast("You have reached your DVR limit.");
        // Back is expected to close the popup rather than leave the activity.
        mActivity.onBackPressed();
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_container).getVisibility());

        // back to the first window, where the recording is cancelled; none comes before it
        row(0).get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Wait.until(() -> names(0).equals(window));
        // The cell is looked up again after the window changes instead of reusing the earlier
        // reference.
        later = row(0).get(row(0).size() - 1);
        open(later);
        // A recorded programme offers Cancel Recording in place of Record.
        assertEquals("Cancel Recording", text(R.id.popup_event_action_button));
        mActivity.findViewById(R.id.popup_event_action_button).performClick();
        toast("Recording cancelled.");
        // Cancelling removes the cache row, and the server then answers 404 for the event.
        assertEquals("none/404", recording(laterId));
        // The key is not handled: no window before the first one is reached from its first cell.
        assertFalse(row(0).get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));

        // a guest sees the programme but is offered no recording
        Utils.logout(mActivity, false);
        open(row(0).get(row(0).size() - 1));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.popup_event_container).getVisibility());
        // A guest still gets the popup, with the action button gone rather than disabled.
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_action_button).getVisibility());
    }
}
