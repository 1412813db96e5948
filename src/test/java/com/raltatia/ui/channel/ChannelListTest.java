/*
 * Opens ChannelActivity with INITIAL_FRAGMENT 257, the channel grid, and checks both tabs against
 * the server's channel lists and the full-screen playback of a chosen channel. The list helper
 * waits until the grid has children, then joins the titles with the counter and breadcrumb texts.
 * The Social Broadcasts tab is checked in a second activity built from the intent the first one
 * started.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
        Wait.checkedAtWelcome();
    }

    private static String text(ChannelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the grid and gives its channel titles, then the counter and the breadcrumbs. */
    private static String list(ChannelActivity activity) {
        // Waits until the grid exists and has at least one child, so the titles are read only once
        // rows are laid out.
        Wait.until(() -> activity.findViewById(R.id.recyclerview_all_channels_library) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview_all_channels_library)).getChildCount() > 0);
        RecyclerView grid = activity.findViewById(R.id.recyclerview_all_channels_library);
        StringBuilder titles = new StringBuilder();
        // Only laid-out children are read, so the string holds the channels on screen, not
        // necessarily all the adapter has.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(((TextView) grid.getChildAt(i).findViewById(R.id.channel_title)).getText()).append(", ");
        }
        return titles + text(activity, R.id.all_channels_counter) + " |" + text(activity, R.id.breadcrumbs);
    }

    @Test
    public void listsBothTabsFromTheServerAndPlaysTheChosenChannelFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("INITIAL_FRAGMENT", 257);
        ChannelActivity ott = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        // Seven channels in server order, then "Channel 1 of 7" from the counter and the
        // breadcrumb path.
        assertEquals("News One, Sports Max, Cinema Gold, Kids Fun, Retro TV, Music Live, Arena PPV, Channel 1 of 7 | / Live Channels", list(ott));

        ott.findViewById(R.id.tab_social_broadcasts).performClick();
        // The tab click starts another activity instead of switching in place; its intent is kept
        // to build the second activity after the playback checks.
        Intent tab = shadowOf(ott).getNextStartedActivity();

        ((RecyclerView) ott.findViewById(R.id.recyclerview_all_channels_library)).getChildAt(0).performClick();
        // Playback is confirmed by STATE_READY before the URL and views are checked.
        Wait.until(() -> ott.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("http://127.0.0.1:8990/hls/live.m3u8", ott.getPreviousPlaybackUrl());
        assertEquals(View.VISIBLE, ott.findViewById(R.id.channel_player).getVisibility());
        // The channel number 101 and name shown over the player belong to the first grid item.
        assertEquals("101 News One", text(ott, R.id.channel_number) + " " + text(ott, R.id.channel_name));

        // Built only now, from the intent captured earlier, so the first activity's checks run
        // undisturbed.
        ChannelActivity social = Robolectric.buildActivity(ChannelActivity.class, tab).setup().get();
        // The social tab has its own count, "1 of 2", and its own breadcrumb path.
        assertEquals("Community Live, Town Hall, Channel 1 of 2 | / Social Broadcasts", list(social));
    }
}
