/*
 * Exercises VideoPlaybackActivity under Robolectric with alice signed in. A video counts as
 * playing only when the player view's SimpleExoPlayer is ready and set to play when ready. Several
 * tests attach listeners to the Api singleton's Volley RequestQueue and match requests by tag, to
 * see when the ad settings are asked for and what a playback error report carries. Both listeners
 * are removed in finally blocks. Other tests drive the lifecycle step by step through
 * ActivityController, send key events and broadcasts, and advance the main looper's clock so
 * delayed retries and player rebuilds can run.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.video.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Ads;
import com.raltatia.ui.backend.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** A video's playback on the ExoPlayer stand-in, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoPlaybackActivityTest {

    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
        Wait.login("alice");
    }

    /**
     * Returns null until the activity has attached a player to the view. playing() and the cast
     * test both poll through this before the player exists.
     */
    private static SimpleExoPlayer player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.simple_exoplayer_view)).getPlayer();
    }

    private static boolean playing(Activity activity) {
        SimpleExoPlayer player = player(activity);
        // STATE_READY alone is not enough, since a paused player is also ready, so play-when-ready
        // must be true too.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    private static void back(Activity activity) {
        // A full press is sent, down then up, so the check holds whichever of the two events the
        // screen acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Wait.until(() -> true);
    }

    /**
     * Video 1006 is Ocean Deep. A "*" marks checked rows, so the picker must open with Off
     * checked. Clicking row 1 checks English and unchecks Off.
     */
    @Test
    public void playsTheVideosStreamWithItsSubtitlesAndBackClosesThePickerFirst() {
        Activity playback = open(VideoPlaybackActivity.class, intent(VideoPlaybackActivity.class).putExtra("video_id", 1006),
                R.id.simple_exoplayer_view);
        Wait.until(() -> playing(playback));
        assertEquals("Ocean Deep | Life below the waves.",
                text(playback, R.id.selected_video_name) + " | " + text(playback, R.id.selected_video_description));
        assertFalse(shown(playback, R.id.buffering));

        playback.findViewById(R.id.exo_subtitles_button).performClick();
        ViewGroup tracks = playback.findViewById(R.id.exo_pick_subtitles_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) tracks.getChildAt(i);
            rows.add(row.getText() + (row.isChecked() ? "*" : ""));
        }
        assertEquals("[Off*, English, German]", rows.toString());
        tracks.getChildAt(1).performClick();
        assertTrue(((CheckedTextView) tracks.getChildAt(1)).isChecked() && !((CheckedTextView) tracks.getChildAt(0)).isChecked());

        // The first back press only hides the subtitle picker and the activity keeps running. Only
        // the second press finishes it.
        back(playback);
        assertFalse(shown(playback, R.id.exo_pick_subtitles));
        assertFalse(playback.isFinishing());
        back(playback);
        assertTrue(playback.isFinishing());
    }

    /**
     * Video 1003 has ads, and playback is started from its details screen's watch button so the
     * intent is the one the app builds. The listener records play-when-ready at the moment
     * Ads:getSettings is queued. The single expected entry "playing false" means the settings are
     * asked for once, before playback may start, and the video still plays after they arrive.
     */
    @Test
    public void aVideoWithAdsPlaysOnceTheAdSettingsArrive() {
        Activity details = open(VideoDetailsActivity.class, intent(VideoDetailsActivity.class).putExtra("video_id", 1003),
                R.id.selected_video_watch_button);
        details.findViewById(R.id.selected_video_watch_button).performClick();
        ActivityController<VideoPlaybackActivity> playback =
                Robolectric.buildActivity(VideoPlaybackActivity.class, next(details, VideoPlaybackActivity.class));
        List<String> asked = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if ("Ads:getSettings".equals(request.getTag()) && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                asked.add("ads asked, playing " + player(playback.get()).getPlayWhenReady());
            }
        };
        Api.getInstance(null).getRequestQueue().addRequestEventListener(listener);
        try {
            playback.setup();
            Wait.until(() -> playing(playback.get()));
        } finally {
            Api.getInstance(null).getRequestQueue().removeRequestEventListener(listener);
        }
        assertEquals("[ads asked, playing false]", asked.toString());
    }

    /**
     * The application's settings are processed first so the playback screen starts with them in
     * place. Video 1010's stream is unreadable, and its report names missing.m3u8.
     */
    @Test
    public void anUnreadableStreamIsRetriedThenTheServersMessageIsShownAndTheErrorReported() {
        AtomicBoolean settings = new AtomicBoolean();
        ((MyApplication) RuntimeEnvironment.getApplication()).processSettings(app -> settings.set(true));
        Wait.until(settings::get);
        List<String> reports = new ArrayList<>();
        RequestQueue.RequestFinishedListener<Object> listener = request -> {
            if ("Api:reportPlaybackError".equals(request.getTag())) {
                // The reports list has its own lock because the finished-listener and the test's
                // polling may run on different threads.
                synchronized (reports) {
                    reports.add(body(request));
                }
            }
        };
        Api.getInstance(null).getRequestQueue().addRequestFinishedListener(listener);
        try {
            Activity playback = open(VideoPlaybackActivity.class, intent(VideoPlaybackActivity.class).putExtra("video_id", 1010),
                    R.id.simple_exoplayer_view);
            Wait.until(() -> {
                // Each check advances the main looper by one second so the retry delays elapse
                // before the toast appears.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return ShadowToast.getLatestToast() != null;
            });
            assertEquals("This video can't be played right now.", ShadowToast.getTextOfLatestToast());
            // The buffering view stays shown after the server's message is toasted, since no
            // playback follows the failed retries.
            assertTrue(shown(playback, R.id.buffering));
            Wait.until(() -> {
                synchronized (reports) {
                    return !reports.isEmpty();
                }
            });
        } finally {
            Api.getInstance(null).getRequestQueue().removeRequestFinishedListener(listener);
        }
        // The body is passed as the failure message so a mismatch prints the whole report. Besides
        // the type and the content id 1010, the expected counter value is 3.
        assertTrue(reports.get(0), reports.get(0).contains("type=video") && reports.get(0).contains("content_id=1010")
                && reports.get(0).contains("counter=3") && reports.get(0).contains("missing.m3u8"));
    }

    @Test
    public void theStopKeyBeforeTheVideoArrivesIsIgnoredAndHeadphonesPauseItAfterTheScreenWasLeft() {
        // The stop key arrives after resume but before visible(), while the video is still
        // loading, and playback must still start afterwards.
        ActivityController<VideoPlaybackActivity> playback = Robolectric.buildActivity(VideoPlaybackActivity.class,
                intent(VideoPlaybackActivity.class).putExtra("video_id", 1006)).create().start().resume();
        playback.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        playback.visible();
        Wait.until(() -> playing(playback.get()));

        // After pause, stop, restart and resume, playback resumes on its own. The
        // ACTION_AUDIO_BECOMING_NOISY broadcast, which the platform sends when headphones are
        // unplugged, must then pause it.
        playback.pause().stop().restart().resume();
        Wait.until(() -> playing(playback.get()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Wait.until(() -> true);
        assertFalse(playing(playback.get()));
    }

    /**
     * Like the ads test, but the screen pauses while Ads:getSettings is still pending and must
     * start playing once resumed.
     */
    @Test
    public void aVideoWithAdsLeftBeforeTheAdSettingsArrivePlaysOnReturn() {
        Activity details = open(VideoDetailsActivity.class, intent(VideoDetailsActivity.class).putExtra("video_id", 1003),
                R.id.selected_video_watch_button);
        details.findViewById(R.id.selected_video_watch_button).performClick();
        ActivityController<VideoPlaybackActivity> playback =
                Robolectric.buildActivity(VideoPlaybackActivity.class, next(details, VideoPlaybackActivity.class));
        // The ad settings are fetched once a process, as at a fresh start
        ReflectionHelpers.setStaticField(Ads.class, "mInstance", null);
        try {
            finishing("Ads:getSettings", () -> playback.create().start().resume().pause());
            playback.resume();
            Wait.until(() -> playing(playback.get()));
        } finally {
            // Cleared again so a later test does not reuse the instance this test created.
            ReflectionHelpers.setStaticField(Ads.class, "mInstance", null);
        }
    }

    /**
     * The cast manager's consumers list is read by reflection, and its size is noted before the
     * screen exists. Video 1010 fails, and the clock is advanced a second per check until the
     * activity holds a different player. After pause, the list must be back to its earlier size,
     * so no listener added for either player remains.
     */
    @Test
    public void aPlayerRebuiltAfterErrorsLeavesNoCastListenerBehindWhenTheScreenIsLeft() {
        List<?> consumers = ReflectionHelpers.getField(VideoCastManager.getInstance(), "consumers");
        int before = consumers.size();
        ActivityController<VideoPlaybackActivity> playback = Robolectric.buildActivity(VideoPlaybackActivity.class,
                intent(VideoPlaybackActivity.class).putExtra("video_id", 1010)).setup();
        Wait.until(() -> player(playback.get()) != null);
        SimpleExoPlayer first = player(playback.get());
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return player(playback.get()) != first;
        });
        playback.pause();
        assertEquals(before, consumers.size());
    }

    /**
     * Volley's getBody declares the checked AuthFailureError, so it is wrapped in AssertionError
     * to let the listener lambda call this.
     */
    private static String body(Request<?> request) {
        try {
            return new String(request.getBody(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
