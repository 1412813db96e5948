/*
 * Checks that ChannelActivity, opened as the full-screen player (INITIAL_FRAGMENT 259), hands the
 * playing channel to a cast device through VideoCastManager once a route connects. It also checks
 * that the device gets the new channel when digits are typed. The remote helper flattens the
 * device's media into one string that the assertions compare.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelCastTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
        Wait.checkedAtWelcome();
    }

    @After
    public void tearDown() {
        // VideoCastManager.getInstance() returns one shared object, so the route is disconnected
        // after each test to keep a session from carrying into the next.
        VideoCastManager.getInstance().disconnect();
    }

    /** The media the device plays: address, stream type, title and channel, or "" for none. */
    private static String remote(VideoCastManager cast) {
        try {
            MediaInfo media = cast.getRemoteMediaInformation();
            return media == null ? "" : media.getContentId() + " " + media.getStreamType() + " "
                    + media.getMetadata().getString(MediaMetadata.KEY_TITLE) + " " + media.getCustomData().getInt("channel_id");
        } catch (Exception e) {
            // Any exception becomes an AssertionError, which is unchecked, so the helper can be
            // called inside Wait.until lambdas and fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void handsThePlayingChannelToTheConnectedDeviceAndFollowsChannelChanges() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("INITIAL_FRAGMENT", 259);
        intent.putExtra("channel_id", 1);
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        // Waits until the local player has started the channel's stream before connecting, so the
        // cast session has a playing channel to take over.
        Wait.until(() -> "http://127.0.0.1:8990/hls/live.m3u8".equals(activity.getPreviousPlaybackUrl()));

        VideoCastManager cast = VideoCastManager.getInstance();
        cast.connectRoute("Living room TV");
        Wait.until(() -> !remote(cast).isEmpty());
        // Expected fields in order: content URL, live stream type, title News One and channel_id
        // 1, as remote joins them with spaces.
        assertEquals("http://127.0.0.1:8990/hls/live.m3u8 " + MediaInfo.STREAM_TYPE_LIVE + " News One 1", remote(cast));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_route_button).getVisibility());

        // Only ACTION_DOWN events are sent; the digits 0, 1, 0, 4 select channel number 104, shown
        // below as Kids Fun with channel_id 4.
        for (int keyCode : new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        // Waits on the trailing channel_id, so the old media ending in " 1" cannot satisfy the
        // wait.
        Wait.until(() -> remote(cast).endsWith(" 4"));
        assertEquals("http://127.0.0.1:8990/hls/live.m3u8 " + MediaInfo.STREAM_TYPE_LIVE + " Kids Fun 4", remote(cast));
    }
}
