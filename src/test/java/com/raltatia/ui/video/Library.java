package com.raltatia.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens the video library's screens with the Intents their callers build and reads what they show. */
final class Library {

    private Library() {
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts the screen and waits until the view with the given id shows. */
    static <T extends Activity> T open(Class<T> screen, Intent intent, int shownId) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Wait.until(() -> shown(activity, shownId));
        return activity;
    }

    /**
     * Starts the screen, leaves it as soon as it asks for the tagged answer (before that answer can
     * arrive) and comes back, waiting until the view shows.
     */
    static <T extends Activity> T leaveAndReturn(Class<T> screen, Intent intent, String tag, int shownId) {
        // Built but not created, so the listener below is in place before the screen sends its
        // first request.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        AtomicInteger left = new AtomicInteger();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Only the first queued request with the tag acts. compareAndSet keeps a repeat of
            // that request from scheduling a second pause.
            if (tag.equals(request.getTag()) && event == RequestQueue.RequestEvent.REQUEST_QUEUED && left.compareAndSet(0, 1)) {
                // Posted at the front of the main looper, so the screen is paused and stopped
                // before work already queued there runs, including an answer's delivery.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                    controller.pause().stop();
                    // 2 means the stop has run. 1 only means it was scheduled.
                    left.set(2);
                });
            }
        };
        Api.getInstance(null).getRequestQueue().addRequestEventListener(listener);
        try {
            controller.create().start().resume();
            Wait.until(() -> left.get() == 2);
        } finally {
            Api.getInstance(null).getRequestQueue().removeRequestEventListener(listener);
        }
        // The same instance comes back without a new create, so the view has to show from restart
        // and resume alone.
        T activity = controller.restart().resume().visible().get();
        Wait.until(() -> shown(activity, shownId));
        return activity;
    }

    /** Runs the action, which sends the API request with the tag, and waits until that request is done or dropped. */
    static void finishing(String tag, Runnable action) {
        AtomicBoolean finished = new AtomicBoolean();
        // Volley reports cancelled requests to this listener as well, so a dropped request also
        // ends the wait.
        RequestQueue.RequestFinishedListener<Object> listener = request -> {
            if (tag.equals(request.getTag())) {
                finished.set(true);
            }
        };
        Api.getInstance(null).getRequestQueue().addRequestFinishedListener(listener);
        try {
            action.run();
            Wait.until(finished::get);
        } finally {
            Api.getInstance(null).getRequestQueue().removeRequestFinishedListener(listener);
        }
    }

    /** The Intent the screen started last, checked to name the expected screen. */
    static Intent next(Activity from, Class<? extends Activity> expected) {
        // Pops the Intent, so the same start can't be matched twice.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the last click started, with its Intent, waiting until the view shows. */
    static <T extends Activity> T follow(Activity from, Class<T> expected, int shownId) {
        return open(expected, next(from, expected), shownId);
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every ancestor to be visible, not just the view itself.
        return view != null && view.isShown();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The tab bar: the screen's own tab is selected and the breadcrumbs tell where it is. */
    static void assertTab(Activity activity, int tab, String breadcrumbs) {
        assertTrue("tab not selected", activity.findViewById(tab).isSelected());
        assertEquals(breadcrumbs, text(activity, com.raltatia.ui.R.id.breadcrumbs));
    }

    /** The laid-out tiles of a grid, each as its visible texts. */
    static String tiles(RecyclerView grid) {
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each tile loses its trailing space. Texts "A" and "B" give "A B", and tiles are
            // joined with ", ".
            tiles.add(texts(grid.getChildAt(i)).trim());
        }
        return String.join(", ", tiles);
    }

    private static String texts(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (!view.isShown()) {
            return "";
        } else if (view instanceof TextView) {
            // The space separates this text from the next one in the same tile.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder result = new StringBuilder();
        // A view that is neither text nor group adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            result.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result.toString();
    }

    /** Clicks the tile at the position, scrolling it into view first. */
    static void click(RecyclerView grid, int position) {
        // Tiles are recycled, so a far position has no view holder until it has been scrolled to
        // and laid out.
        grid.scrollToPosition(position);
        Wait.until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Wait.until(() -> true);
    }

    /** Scrolls to the last tile, as a user reaching the end does, and waits for the grid to grow to the count. */
    static void scrollUntil(RecyclerView grid, int count) {
        Wait.until(() -> {
            // The scroll repeats on every pass, so each pass reaches the end again until the grid
            // holds the count.
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return grid.getAdapter().getItemCount() >= count;
        });
    }
}
