/*
 * Checks that the screen open when a run ended is reopened by Welcome at the next start, with the
 * extra it was started with, and only once. Each case opens a screen and waits until it has
 * written a nonzero type into the History preferences. It then drops whatever that screen started,
 * simulates a new process and reads what Welcome launches. A last start, with no screen opened
 * since, must launch nothing.
 */
package com.raltatia.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;
import com.raltatia.ui.welcome.WelcomeActivity;
import com.raltatia.ui.welcome.WelcomeFragmentTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The screen of the last run is reopened once at the next start. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
    }

    /** Runs the screen until it has saved itself, then starts the app anew (the last run ends as a killed process does): what Welcome reopens. */
    private static String reopened(Class<? extends Activity> screen, String name, int value) throws Exception {
        Wait.newProcess();
        Wait.checkedAtWelcome();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(screen, new Intent(context, screen).putExtra(name, value)).setup();
        // A type of 0 is the default read when nothing is saved yet, so a nonzero value means the
        // screen has stored itself.
        Wait.until(() -> context.getSharedPreferences(History.HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(History.HISTORY_PREFERENCES_TYPE, 0) != 0);
        // Drains the started Intents recorded for the application, so the later peek on Welcome
        // can only see what Welcome itself launches.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the screen itself started is not the next start's
        }

        Wait.newProcess();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Wait.until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return WelcomeFragmentTest.opened(welcome);
    }

    @Test
    public void theLastScreenIsReopenedOnceWithItsExtras() throws Exception {
        // Each expected string is the screen's simple name followed by the single extra it was
        // started with, under the same name and value.
        assertEquals("ChannelActivity{INITIAL_FRAGMENT=257}", reopened(ChannelActivity.class, "INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST));
        assertEquals("NetworkListingActivity{category_id=92}", reopened(NetworkListingActivity.class, "category_id", 92));
        assertEquals("VideoPlaybackActivity{video_id=1006}", reopened(VideoPlaybackActivity.class, "video_id", 1006));

        Wait.login("alice");
        AtomicReference<JSONObject> dvr = new AtomicReference<>();
        Api.getInstance(null).getDvrFiles(dvr::set, null);
        Wait.until(() -> dvr.get() != null);
        // The recording id comes from the event of the first DVR result, so this case needs a
        // signed-in user whose recording list is not empty.
        int recording = dvr.get().getJSONArray("results").getJSONObject(0).getJSONObject("event").getInt("id");
        assertEquals("DvrPlaybackActivity{dvr_item_id=" + recording + "}", reopened(DvrPlaybackActivity.class, "dvr_item_id", recording));

        // once: the next start stays on Welcome
        Wait.newProcess();
        // The previous reopen has used up the saved screen, so this start has nothing to reopen
        // and getNextStartedActivity returns null.
        Activity welcome = WelcomeFragmentTest.start();
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
