/*
 * Tests the welcome screen's fragment content: the server-driven main menu, the rotating
 * recommendation panel and the weather panel. Helpers start the activity and wait for the menu,
 * sign in the way LoginActivity does, and click every tile, rendering what each one started as
 * ShortClassName{sorted extras}. Others wait for a panel text while advancing the looper clock, or
 * send a swipe. The menu is compared in full for a guest, a signed-in user, a user the server
 * gives no menu, and a session the server has dropped. Further tests cover touch selection,
 * recommendation timing, and the weather and time zone prompt.
 */
package com.raltatia.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** The welcome screen: main menu, recommendations, weather. The wide screen lays out every menu tile at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h540dp-land")
public class WelcomeFragmentTest {

    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
    }

    @After
    public void tearDown() {
        // The weather test changes the JVM default time zone, and null restores the system default
        // so later tests are unaffected.
        TimeZone.setDefault(null);
    }

    public static WelcomeActivity start() {
        // setup() runs create through visible. The wait ends once at least one menu tile is laid
        // out.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.main_menu) != null
                && ((RecyclerView) activity.findViewById(R.id.main_menu)).getChildCount() > 0);
        return activity;
    }

    /** Signs a user in as LoginActivity does: the key is stored and the settings fetched afresh. */
    static void signIn(String username) throws Exception {
        Wait.login(username);
        ((MyApplication) RuntimeEnvironment.getApplication()).resetSettings();
    }

    /** What the last click opened: activity{extras}. */
    public static String opened(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity, and a NullPointerException follows if nothing was started. A TreeMap
        // sorts extras by key for a stable string, such as ChannelActivity{INITIAL_FRAGMENT=259,
        // channel_id=1}. The regex keeps only the text after the last dot of the short class name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TreeMap<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, intent.getExtras().get(key));
            }
        }
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + extras;
    }

    /** Each tile's title and what a click on it opens. */
    static String menu(WelcomeActivity activity) {
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        List<String> tiles = new ArrayList<>();
        // Only laid-out children are counted. Each tile is clicked and read in turn, so every
        // entry pairs a title with exactly the intent that click started.
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            tiles.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText() + " > " + opened(activity));
        }
        return String.join("; ", tiles);
    }

    /** Waits while letting the clock run, so that the panel's animations end. */
    static void untilShown(Activity activity, int id, String text) {
        Wait.until(() -> {
            // Each check advances the looper 100 ms so posted animation steps run. The view must
            // be shown and must show exactly the given text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView view = activity.findViewById(id);
            return view.isShown() && text.equals(view.getText().toString());
        });
    }

    /** A quick horizontal fling across the top of the screen. */
    static void swipe(WelcomeActivity activity, int fromX, int toX) {
        // Events go to the root view of the fragment in container, at y = 10, stamped 0, 50 and
        // 100 ms after down. For example, 1500 to 500 moves left through 1000.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * Nine server tiles for a guest. Sign in and Recordings both open LoginActivity, and the toast
     * is read after every tile was clicked. Signed in, the first tile becomes My account and
     * Recordings opens DvrLibraryActivity, while the other seven stay the same.
     */
    @Test
    public void theServersMenuItemsOpenTheirScreensAndTheDvrAsksAGuestToSignIn() throws Exception {
        assertEquals("Sign in > LoginActivity{}; TV guide > ChannelActivity{INITIAL_FRAGMENT=258}; "
                + "On demand > TopLevelCategoriesActivity{}; Live channels > ChannelActivity{INITIAL_FRAGMENT=257}; "
                + "Recordings > LoginActivity{}; Speed test > SpeedTestActivity{}; Networks > NetworksActivity{}; "
                + "Drama > CategoryListingActivity{category_id=21}; News One > ChannelActivity{INITIAL_FRAGMENT=259, channel_id=1}",
                menu(start()));
        assertEquals("Please sign in to use the DVR.", ShadowToast.getTextOfLatestToast());

        signIn("alice");
        assertEquals("My account > AccountActivity{}; TV guide > ChannelActivity{INITIAL_FRAGMENT=258}; "
                + "On demand > TopLevelCategoriesActivity{}; Live channels > ChannelActivity{INITIAL_FRAGMENT=257}; "
                + "Recordings > DvrLibraryActivity{}; Speed test > SpeedTestActivity{}; Networks > NetworksActivity{}; "
                + "Drama > CategoryListingActivity{category_id=21}; News One > ChannelActivity{INITIAL_FRAGMENT=259, channel_id=1}",
                menu(start()));
    }

    @Test
    public void withoutMenuItemsFromTheServerTheDefaultMenuFollowsTheSession() throws Exception {
        start(); // as a guest first, as the app is opened (its device notifier keeps that screen)
        signIn("hank"); // the stand-in gives hank's account no menu items
        // With no server items, the app's six default tiles appear under their own titles, such as
        // Guide and DVR rather than TV guide and Recordings.
        assertEquals("My Account > AccountActivity{}; Guide > ChannelActivity{INITIAL_FRAGMENT=258}; "
                + "On Demand > TopLevelCategoriesActivity{}; Live Channels > ChannelActivity{INITIAL_FRAGMENT=257}; "
                + "DVR > DvrLibraryActivity{}; Speed Test > SpeedTestActivity{}", menu(start()));

        // the server forgets the key: the next check logs out, and the settings the app keeps hold no items
        Wait.freshBackend();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The logout is awaited through isLoggedIn before the started activity is read. Only the
        // class is compared here, not the extras.
        Wait.until(() -> !Api.getInstance(null).isLoggedIn());
        assertEquals(DeviceNotifiedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sign In > LoginActivity{}; Guide > ChannelActivity{INITIAL_FRAGMENT=258}; "
                + "On Demand > TopLevelCategoriesActivity{}; Live Channels > ChannelActivity{INITIAL_FRAGMENT=257}; "
                + "DVR > LoginActivity{}; Speed Test > SpeedTestActivity{}", menu(start()));
        assertEquals("Please sign in to use the DVR.", ShadowToast.getTextOfLatestToast());
    }

    /** The main menu by touch, as on a phone: a second tile grows and the first one's title shrinks back. */
    @Test
    public void aTouchSelectionShrinksTheTitleOfTheTileSelectedBefore() {
        // Touch mode is set before start so the menu is built as for touch. Each 400 ms idle lets
        // the selection of the first tile, then of the clicked second tile, finish animating.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        WelcomeActivity activity = start();
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the first tile is selected
        menu.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // A delta of 0 demands the exact dimensions: the normal size for the first tile and the
        // focused size for the second.
        assertEquals(activity.getResources().getDimension(R.dimen.main_menu_item_text_size),
                ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getTextSize(), 0);
        assertEquals(activity.getResources().getDimension(R.dimen.main_menu_item_text_size_focused),
                ((TextView) menu.getChildAt(1).findViewById(R.id.title)).getTextSize(), 0);
    }

    @Test
    public void recommendationsRotateOnTheServersIntervalAndOnSwipesAndOpenTheirTargets() {
        // The first recommendation, News One live, opens channel 1. Waiting brings Ocean Deep by
        // the timer. A right-to-left swipe moves on to Harbor Lights, which opens Drama (category
        // 21), and a left-to-right swipe returns to Ocean Deep, which opens video 1006.
        WelcomeActivity activity = start();
        untilShown(activity, R.id.recommendation_text_large, "News One live");
        untilShown(activity, R.id.recommendation_text_small, "The headlines, every hour");
        activity.findViewById(R.id.recommendation_button).performClick();
        assertEquals("ChannelActivity{INITIAL_FRAGMENT=259, channel_id=1}", opened(activity));

        // the server's interval is 10 s (the app's own is 30 s)
        untilShown(activity, R.id.recommendation_text_large, "Ocean Deep");
        swipe(activity, 1500, 500);
        untilShown(activity, R.id.recommendation_text_large, "Harbor Lights");
        activity.findViewById(R.id.recommendation_button).performClick();
        assertEquals("CategoryListingActivity{category_id=21}", opened(activity));
        swipe(activity, 500, 1500);
        untilShown(activity, R.id.recommendation_text_large, "Ocean Deep");
        activity.findViewById(R.id.recommendation_button).performClick();
        assertEquals("VideoPlaybackActivity{video_id=1006}", opened(activity));
    }

    /** Recommendations that arrive once the screen was left start no rotation while it is away. */
    @Test
    public void recommendationsArrivingAfterTheScreenWasLeftDoNotRotate() throws Exception {
        // Settings are processed first so the welcome screen's own requests are the only ones the
        // stopped queue holds.
        AtomicBoolean settings = new AtomicBoolean();
        ((MyApplication) RuntimeEnvironment.getApplication()).processSettings(application -> settings.set(true));
        Wait.until(settings::get);
        RequestQueue queue = Api.getInstance(null).getRequestQueue();
        queue.stop(); // the answers wait until the screen is left
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The idle lets the screen queue its requests before it is paused and stopped. Restarting
        // the queue then delivers the answers to a stopped screen.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        queue.start();
        TextView large = controller.get().findViewById(R.id.recommendation_text_large);
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "News One live".equals(large.getText().toString());
        });
        long end = System.currentTimeMillis() + 12000; // past the server's interval of 10 s
        // The loop runs the looper in 100 ms steps, each paired with 100 ms of real sleep. If
        // rotation had started, the text would move past News One live within that time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("News One live", large.getText().toString());
    }

    @Test
    public void theWeatherPanelShowsTheHighInTheCountrysUnitsAndAServerTimezoneIsOffered() {
        // UTC as the device default makes the server's America/Chicago differ, so the time zone
        // dialog is offered.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        WelcomeActivity activity = start();
        untilShown(activity, R.id.weather_location, "Springfield, US");
        assertEquals(activity.getString(R.string.weather_sunny) + " 76°",
                ((TextView) activity.findViewById(R.id.weather_icon)).getText() + " "
                        + ((TextView) activity.findViewById(R.id.weather_high_temp)).getText());
        // The cached location has no space after the comma, unlike the displayed "Springfield,
        // US".
        assertEquals("Springfield,US", Utils.getCachedLocation(activity));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getDisplayName depends on the default locale, so the expected text is built the same way
        // rather than written out.
        String chicago = TimeZone.getTimeZone("America/Chicago").getDisplayName();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(chicago));
        // Accepting the dialog sets the JVM default zone, which tearDown resets, and toasts the
        // chosen zone's display name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("America/Chicago", TimeZone.getDefault().getID());
        assertEquals("Time zone set to " + chicago + ".", ShadowToast.getTextOfLatestToast());
    }
}
