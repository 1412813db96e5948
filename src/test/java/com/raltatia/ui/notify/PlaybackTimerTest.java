/*
 * Checks that the time played on a channel reaches the server and ends a trial. The trial user
 * dave plays channel 1 for ten simulated minutes, and the playback-limit notice must then open.
 * The player has to reach STATE_READY before the clock is advanced. Screens started ahead of the
 * notice are thrown away while the test waits for it.
 */
package com.raltatia.ui.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.raltatia.ui.Wait;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.channel.ChannelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimerTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** The time played on a channel reaches the server, which ends a trial account at its limit. */
    @Test
    public void playedSecondsReachTheServerWhichEndsTheTrial() throws Exception {
        Wait.login("dave");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
        intent.putExtra("channel_id", 1);
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        ChannelActivity channels = controller.get();
        // Waits for both a player instance and STATE_READY, so the advanced time below counts as
        // played time.
        Wait.until(() -> channels.getSimpleExoPlayer() != null && channels.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY);

        // Advances the main looper's clock by ten minutes and runs every task posted within that
        // span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        controller.pause();

        // Other screens may be started before the notice. Each started screen that is not
        // DeviceNotifiedActivity is taken off the queue, so the next peek can reach the Intent
        // behind it.
        Wait.until(() -> {
            Intent next = shadowOf(channels).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(DeviceNotifiedActivity.class.getName())) {
                shadowOf(channels).getNextStartedActivity();
            }
            return next != null && next.getComponent().getClassName().equals(DeviceNotifiedActivity.class.getName());
        });
        Intent notice = shadowOf(channels).getNextStartedActivity();
        assertEquals(DeviceNotifiedActivity.TYPE_PLAYBACK_LIMIT, notice.getIntExtra("TYPE", 0));
        // The message names the trial's ten-minute limit that the advanced clock has just used up.
        assertEquals("Your 10 free minutes are used up: choose a package on our web site to keep watching.", notice.getStringExtra("MESSAGE"));
    }
}
