/*
 * Exercises the full-screen player of ChannelActivity on the server's channels: playback and
 * channel changes, refusals for premium, pay-per-view, offline and guest viewers, retries of an
 * unreadable stream, the still-watching timeout, network changes and audio focus. open builds the
 * activity and adds a listener that records player states in mStates; keys and number act as the
 * remote. network and the main looper's idleFor change system state and move time forward, so
 * waits that would take minutes run at once. Each test opens a channel after the shared setUp.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.BackendServer;

/**
 * The full-screen player opened as the callers open it (INITIAL_FRAGMENT 259 with a
 * channel_id), on the stand-in's channels.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPlayerTest {
    /**
     * Kept so a test can pause and resume the activity around a network change.
     */
    private ActivityController<ChannelActivity> mController;
    private ChannelActivity mActivity;
    /** The player's states as they come: B buffering, R ready, I idle. */
    private final StringBuffer mStates = new StringBuffer();

    @Before
    public void setUp() {
        Wait.freshBackend();
        Wait.checkedAtWelcome();
    }

    private void open(int channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("INITIAL_FRAGMENT", 259);
        intent.putExtra("channel_id", channelId);
        mController = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        mActivity = mController.get();
        // The proxy gets a null target; only onPlayerStateChanged is overridden, to record states.
        mActivity.getSimpleExoPlayer().addListener(new ExoPlayerEventListenerProxy(null) {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Index 0 is a space because ExoPlayer numbers its states from 1: STATE_IDLE 1
                // gives I, STATE_BUFFERING 2 gives B, STATE_READY 3 gives R.
                mStates.append(" IBR".charAt(playbackState));
            }
        });
    }

    private void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each code is sent as a full press, DOWN then UP.
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /** Types a channel number on the remote, all four digits. */
    private void number(int number) {
        // Zero-pads to four digits: 104 becomes "0104" and is keyed as 0, 1, 0, 4.
        for (char digit : String.format("%04d", number).toCharArray()) {
            // KEYCODE_0 + (digit - '0') works because KEYCODE_0 to KEYCODE_9 are consecutive
            // values.
            keys(KeyEvent.KEYCODE_0 + digit - '0');
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // False when the view is missing from the current layout as well as when it is hidden.
        return mActivity.findViewById(id) != null && mActivity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean playing() {
        // Counts only a player that is ready and set to play; a ready but paused player is not
        // playing.
        return mActivity.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY && mActivity.getSimpleExoPlayer().getPlayWhenReady();
    }

    /** The network goes or comes back, as the system announces it. */
    private static void network(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        // The active network is set to a connected Wi-Fi entry, or null for none, before the
        // broadcast, so a receiver asking ConnectivityManager sees the same state.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        // Sent sticky, so a receiver registered after the broadcast, as on resume, still gets the
        // latest state.
        context.sendStickyBroadcast(change);
        // Moves the main looper 500 ms on so the broadcast and any delayed UI reaction have run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String snackbar() {
        return shown(R.id.snackbar_text) ? text(R.id.snackbar_text) : "";
    }

    private static String standIn(String path) throws Exception {
        // Reads a raw JSON answer from the server's API, used to get expected values the way the
        // app would see them.
        try (InputStream in = new URL("http://127.0.0.1:8990/api/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void playsTheChannelWithItsInfoAndChangesItByKeysAndDigits() throws Exception {
        open(1);
        Wait.until(this::playing);
        // Channel 1 plays the live stream with no buffering indicator left on screen.
        assertEquals("http://127.0.0.1:8990/hls/live.m3u8", mActivity.getPreviousPlaybackUrl());
        assertFalse(shown(R.id.buffering));

        // DPAD_CENTER brings up the channel info panel.
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        Wait.until(() -> shown(R.id.channel_info));
        assertEquals("101 News One", text(R.id.channel_number) + " " + text(R.id.channel_name));
        // The event name has to match the server's current event for channel 1.
        assertEquals(new JSONObject(standIn("channels/1/current_event")).getJSONObject("event").getString("name"), text(R.id.event_name));

        keys(KeyEvent.KEYCODE_DPAD_UP);
        // DPAD_UP moves to Sports Max, which plays under the subscription overlay; waiting until
        // it plays lets the next change start from a steady state.
        Wait.until(() -> text(R.id.channel_name).equals("Sports Max") && shown(R.id.subscription_required) && playing());
        // Clears the recorded states so only those of the change back to News One remain.
        mStates.setLength(0);
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        Wait.until(() -> text(R.id.channel_name).equals("News One") && mStates.indexOf("R") >= 0);
        // "BR": the change back buffers and then becomes ready, with no idle state between, on the
        // same live URL.
        assertEquals("BR http://127.0.0.1:8990/hls/live.m3u8", mStates + " " + mActivity.getPreviousPlaybackUrl());
        // Typing 104 switches to Kids Fun and plays it without a playback error.
        number(104);
        Wait.until(() -> text(R.id.channel_name).equals("Kids Fun") && playing());
        assertFalse(shown(R.id.playback_error));
    }

    @Test
    public void refusesPremiumPayPerViewOfflineAndGuestMembershipAsTheDataSays() {
        open(2);
        // A premium channel still plays, with the overlay shown, from a preview URL.
        Wait.until(() -> shown(R.id.subscription_required) && playing());
        assertEquals("Sports Max is a premium channel of the Sports Pack.", text(R.id.subscription_required_title));
        assertEquals("http://127.0.0.1:8990/hls/preview.m3u8", mActivity.getPreviousPlaybackUrl());
        mActivity.findViewById(R.id.subscription_required_actions_purchase).performClick();
        Intent packages = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), packages.getComponent().getClassName());
        // The package chooser receives the id of the refused channel.
        assertEquals(2, packages.getIntExtra("selected_channel_id", 0));

        // the free preview ends after its 60 s and is not offered again in this session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Player.STATE_IDLE, mActivity.getSimpleExoPlayer().getPlaybackState());
        // Back on 102 the overlay shows again but the player stays idle, as the preview is not
        // replayed in this session.
        number(102);
        Wait.until(() -> shown(R.id.subscription_required));
        assertEquals(Player.STATE_IDLE, mActivity.getSimpleExoPlayer().getPlaybackState());

        number(107);
        Wait.until(() -> shown(R.id.playback_error) && text(R.id.channel_name).equals("Arena PPV"));
        // 107 is Arena PPV, refused with the pay-per-view message; 105 below is Retro TV, refused
        // as offline.
        assertEquals("This pay-per-view programme needs a ticket.", text(R.id.playback_error));
        number(105);
        Wait.until(() -> shown(R.id.playback_error) && text(R.id.channel_name).equals("Retro TV"));
        assertEquals("This channel is offline at the moment.", text(R.id.playback_error));

        number(104);
        Wait.until(() -> text(R.id.channel_name).equals("Kids Fun") && playing());
        // Kids Fun plays for a viewer who is not signed in; at 119 seconds the prompt is still
        // hidden and it appears at 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(shown(R.id.subscription_required));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Become a member: Register for free to keep watching Kids Fun.",
                text(R.id.subscription_required_title) + ": " + text(R.id.subscription_required_line_1));
        // Both login and register are offered to that viewer.
        assertTrue(shown(R.id.subscription_required_actions_login) && shown(R.id.subscription_required_actions_register));
    }

    @Test
    public void retriesAStreamThatCannotBeReadTwiceThenWarnsAndReportsIt() throws Exception {
        // Channel 6 points at a stream the player cannot read, so each failed attempt raises the
        // error counter.
        open(6);
        Wait.until(() -> mActivity.getVideoPlaybackErrorCounter() == 1);
        // The counter moves from 1 to 2, and later 2 to 3, only after 5 seconds are advanced
        // between retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until(() -> mActivity.getVideoPlaybackErrorCounter() == 2);
        // No report is sent after the second failure.
        assertEquals(0, new JSONObject(BackendServer.start().reports()).getJSONArray("reports").length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until(() -> mActivity.getVideoPlaybackErrorCounter() == 3);
        // The third failure brings the warning toast and the report.
        assertEquals("This channel cannot be played right now. Please try again later.", ShadowToast.getTextOfLatestToast());
        Wait.until(() -> BackendServer.start().reports().contains("playback_error"));
        JSONArray reports = new JSONObject(BackendServer.start().reports()).getJSONArray("reports");
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0).getJSONObject("params");
        // The report params carry type channel, content_id 6, counter 3 and the failing URL.
        assertEquals("channel 6 3 http://127.0.0.1:8990/hls/missing.m3u8", report.getString("type") + " " + report.getString("content_id")
                + " " + report.getString("counter") + " " + report.getString("url"));
    }

    @Test
    public void asksAfterTheSettingsTimeoutWhetherTheUserStillWatchesThenPauses() {
        // Settings are processed before opening so the player takes the server's 240-minute
        // timeout.
        boolean[] settings = new boolean[1];
        ((MyApplication) RuntimeEnvironment.getApplication()).processSettings(application -> settings[0] = true);
        Wait.until(() -> settings[0]);
        open(1);
        Wait.until(this::playing);

        // At 239 minutes the prompt is still hidden; one more minute reaches the 240-minute
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(239));
        assertFalse(shown(R.id.player_timeout_container));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shown(R.id.player_timeout_container));
        assertEquals("Are you still watching? Keep watching", text(R.id.player_timeout_message) + " " + text(R.id.player_timeout_option));

        // Thirty seconds with no answer pause playback and show the paused panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shown(R.id.player_paused_container));
        assertFalse(mActivity.getSimpleExoPlayer().getPlayWhenReady());
        // The paused option hides the panel and resumes playback.
        mActivity.findViewById(R.id.player_paused_option).performClick();
        assertFalse(shown(R.id.player_paused_container));
        assertTrue(playing());
    }

    @Test
    public void tellsOfTheNetworkComingBackWhileThePlayerWasPaused() {
        open(1);
        Wait.until(this::playing);
        network(false);
        // The snackbar reports the loss while the activity is resumed.
        assertEquals("No network connection", snackbar());

        // The network returns while the activity is paused, so the message has to come from what
        // the activity learns on resume.
        mController.pause();
        network(true);
        mController.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Network connected", snackbar());
    }

    @Test
    public void pausesOnAudioFocusLossAndUnpluggedHeadphones() {
        open(1);
        Wait.until(this::playing);
        // The listener of the player's last audio focus request, called directly in place of the
        // system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss pauses (play-when-ready false), and regaining focus resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mActivity.getSimpleExoPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        // ACTION_AUDIO_BECOMING_NOISY is what the system sends when headphones are unplugged;
        // idle() delivers it before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.getSimpleExoPlayer().getPlayWhenReady());

        // A permanent loss stops the player: its state goes to idle, not just paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Player.STATE_IDLE, mActivity.getSimpleExoPlayer().getPlaybackState());
    }
}
