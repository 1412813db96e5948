/*
 * Opens the DVR library activity for a logged-in user against a fresh backend and checks the tabs,
 * the storage usage bar, the per-tab item counter, the empty-library path to the channel guide,
 * and the two sort orders of the scheduled tab. The expected titles come from the server's own
 * answers, fetched through Api with call, rather than from fixed strings. call is package-visible
 * and is reused by DvrItemDetailsFragmentTest to count recordings on the server.
 */
package com.raltatia.ui.dvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The DVR library of a logged-in user, opened as the main menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class DvrLibraryActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Logging in is left to each test, because the tests use different users.
        Wait.freshBackend();
    }

    /**
     * Turns a callback request into a blocking one: the listener stores the answer and Wait.until
     * polls until it is set. Only the success listener is supplied; callers pass null for the
     * error listener.
     */
    static JSONObject call(Consumer<Response.Listener<JSONObject>> request) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        request.accept(answer::set);
        Wait.until(() -> answer.get() != null);
        return answer.get();
    }

    private DvrLibraryActivity open() {
        DvrLibraryActivity activity = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class)).setup().get();
        // A library with recordings shows tabs, while an empty one shows an error message with a
        // button, so either view ends the wait.
        Wait.until(() -> activity.findViewById(R.id.tab_recorded) != null || activity.findViewById(R.id.button) != null);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gives one semicolon-terminated title per visible item, for example "A;B;C;", in the same
     * format as names().
     */
    private static String titles(DvrLibraryActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerview_dvr_library);
        Wait.until(() -> grid.getChildCount() > 0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(text(grid.getChildAt(i), R.id.dvr_item_title)).append(';');
        }
        return titles.toString();
    }

    /**
     * Builds the expected string from server events in the order given, for comparison with
     * titles().
     */
    private static String names(List<JSONObject> events) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject event : events) {
            names.append(event.getString("name")).append(';');
        }
        return names.toString();
    }

    @Test
    public void tabsUsageAndCounter() throws Exception {
        Wait.login("alice");
        // Maps each status to its event's name, so each tab's expected title is the name of the
        // recording with that status.
        JSONArray results = call(l -> Api.getInstance(mApp).getDvrFiles(l, null)).getJSONArray("results");
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < results.length(); i++) {
            names.put(results.getJSONObject(i).getString("status"), results.getJSONObject(i).getJSONObject("event").getString("name"));
        }
        DvrLibraryActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_failed).getVisibility());
        // "1 of 5 recordings left" means 4 of 5 slots are used, and 4/5 is the 80 percent asserted
        // on the progress bar.
        assertEquals("1 of 5 recordings left", text(root, R.id.dvr_library_usage_title));
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.dvr_library_usage_progress)).getProgress());
        Set<String> details = new HashSet<>();
        String[] statuses = {"ready", "recording", "pending", "failed"};
        int[] tabs = {R.id.tab_recorded, R.id.tab_recording, R.id.tab_scheduled, R.id.tab_failed};
        // The tabs and statuses arrays are parallel: index i ties a tab to the status its single
        // item must have.
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(names.get(statuses[i]) + ";", titles(activity));
            // Collects each tab's details text so the size check after the loop can tell the items
            // apart.
            details.add(text(((RecyclerView) activity.findViewById(R.id.recyclerview_dvr_library)).getChildAt(0), R.id.dvr_item_details));
            // Each tab holds exactly one item, so the counter reads the same on every tab.
            assertEquals("Item 1 of 1", text(root, R.id.items_counter));
        }
        // ready and failed may hold the same programme: the details tell them apart
        assertEquals(4, details.size());
    }

    @Test
    public void emptyLibraryLeadsToTheGuideThenScheduledSortByDateAndTitle() throws Exception {
        // A user with no recordings, for whom the library opens on the empty-library message.
        Wait.login("gina");
        DvrLibraryActivity activity = open();
        assertEquals(mApp.getString(R.string.dvr_empty_library_message), text(activity.getWindow().getDecorView(), R.id.error_message));
        activity.findViewById(R.id.button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        // The guide is opened with this initial-fragment extra.
        assertEquals(258, next.getIntExtra("INITIAL_FRAGMENT", 0));

        // Three coming News One programmes, recorded neither in date nor in title order
        int now = (int) (System.currentTimeMillis() / 1000);
        // Fetches the guide for the next 24 hours (86400 seconds).
        JSONArray events = call(l -> Api.getInstance(mApp).getGuideEvents(now, now + 86400, 0, l, null)).getJSONArray("events");
        List<JSONObject> byDate = new ArrayList<>();
        // Keeps the first three channel 1 events that start more than 600 seconds from now, in
        // server order, which the assertion below takes as date order.
        for (int i = 0; byDate.size() < 3; i++) {
            if (events.getJSONObject(i).getInt("channel_id") == 1 && events.getJSONObject(i).getInt("start") > now + 600) {
                byDate.add(events.getJSONObject(i));
            }
        }
        List<JSONObject> byTitle = new ArrayList<>(byDate);
        byTitle.sort(Comparator.comparing(e -> e.optString("name")));
        // Recordings are created in reverse date order; if that also equals title order, swapping
        // the first two breaks it. For dates C, B, A, the reverse is A, B, C, which is title
        // order, so the swap gives B, A, C.
        List<JSONObject> recorded = new ArrayList<>(byDate);
        Collections.reverse(recorded);
        if (recorded.equals(byTitle)) {
            Collections.swap(recorded, 0, 1);
        }
        // Because creation follows neither order, the orders seen below must come from the
        // library's sorting.
        for (JSONObject event : recorded) {
            call(l -> Api.getInstance(mApp).createDvr(event.optInt("id"), l, null));
        }

        // Reopened so the library loads the new recordings.
        activity = open();
        View root = activity.getWindow().getDecorView();
        // The failed tab is hidden when the user has no failed recordings.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_failed).getVisibility());
        // The recorded tab is shown first and is empty, since all three recordings are still
        // scheduled.
        assertEquals(mApp.getString(R.string.dvr_empty_view_recorded), text(root, R.id.empty_view));
        activity.findViewById(R.id.tab_scheduled).performClick();
        Wait.until(() -> true);
        assertEquals(names(byDate), titles(activity));
        ((Spinner) activity.findViewById(R.id.sorting)).setSelection(1);
        Wait.until(() -> true);
        assertEquals(names(byTitle), titles(activity));
        assertEquals("Item 1 of 3", text(root, R.id.items_counter));
    }

    @Test
    public void leavingWhileTheListLoadsAndComingBackShowsIt() throws Exception {
        Wait.login("alice");
        ActivityController<DvrLibraryActivity> controller = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class)).create().start().resume();
        // Pause and stop come right after resume, while the list is still loading.
        controller.pause().stop();
        // visible() attaches the window so the reloaded views can be found.
        controller.restart().resume().visible();
        Wait.until(() -> controller.get().findViewById(R.id.tab_recorded) != null);
        assertEquals("1 of 5 recordings left", text(controller.get().getWindow().getDecorView(), R.id.dvr_library_usage_title));
    }
}
