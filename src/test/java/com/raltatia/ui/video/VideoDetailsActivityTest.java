/*
 * Checks VideoDetailsActivity for each context it can be opened from. The extra naming a category,
 * a network, a search query, or the latest or popular list decides the selected tab, the
 * breadcrumbs and the header count of the grid beside the video. It also checks the watch button's
 * Intent, switching tabs, what a guest is refused on premium and pay-per-view videos, and leaving
 * a popular grid while it loads. Screens are opened through the Library helpers, which wait until
 * a given view shows.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.video.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A video's details with the grid of the context it was opened from, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoDetailsActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
        Wait.checkedAtWelcome();
    }

    /**
     * Every case starts from the video_id extra and adds its context extra on top.
     */
    private static Intent details(int videoId) {
        return intent(VideoDetailsActivity.class).putExtra("video_id", videoId);
    }

    /**
     * Reads as "title | counter", for example "All Videos | 25 videos".
     */
    private static String header(Activity activity) {
        return text(activity, R.id.header_title) + " | " + text(activity, R.id.header_counter);
    }

    @Test
    public void detailsShowTheVideoWithTheGridOfTheContextItWasOpenedFrom() throws Exception {
        Wait.login("alice");
        // Opened in category 21, waiting until the header counter shows.
        Activity details = open(VideoDetailsActivity.class,
                details(2001).putExtra("category_id", 21), R.id.header_counter);
        assertEquals("Harbor Lights - Episode 1 | 45:00 | Episode 1. Families and secrets in a fishing town.",
                text(details, R.id.selected_video_title) + " | " + text(details, R.id.selected_video_duration)
                        + " | " + text(details, R.id.selected_video_description));
        // The signed-in user is not offered a buy button for this episode.
        assertFalse(shown(details, R.id.selected_video_buy_button));
        assertTab(details, R.id.tab_all_videos, " / Categories / Series / Drama");
        assertTrue(shown(details, R.id.tab_popular_content) && shown(details, R.id.tab_search));
        assertEquals("All Videos | 25 videos", header(details));

        details.findViewById(R.id.selected_video_watch_button).performClick();
        // The watch button passes the whole Video as a serializable extra; its id and stream URL
        // are checked together.
        Video video = (Video) next(details, VideoPlaybackActivity.class).getSerializableExtra("video");
        assertEquals(2001 + " " + "http://127.0.0.1:8990/hls/vod.m3u8", video.getId() + " " + video.getUrl());

        details.findViewById(R.id.tab_popular_content).performClick();
        // The popular tab opens a new details screen instead of changing this one; the new screen
        // keeps the Drama breadcrumbs and counts 6 videos.
        Activity popular = follow(details, VideoDetailsActivity.class, R.id.header_counter);
        assertTab(popular, R.id.tab_popular_content, " / Categories / Series / Drama");
        assertEquals("Popular | 6 videos", header(popular));
        popular.findViewById(R.id.tab_search).performClick();
        // Only the started Intent is checked; the search screen itself is not opened.
        next(popular, SearchActivity.class);

        // Each remaining context extra selects its own tab and header: network 91, a search query,
        // latest episodes and popular episodes.
        assertContext(details(1101).putExtra("network_id", 91), R.id.tab_all_episodes, " / Networks / Alpha Network", "All Episodes | 2 videos");
        assertContext(details(2002).putExtra("search_query", "harbor"), R.id.tab_search_results, " / Search Results", "Search Results | 25 videos");
        assertContext(details(1008).putExtra("latest_episodes", true), R.id.tab_latest_episodes, " / Latest Episodes", "Latest Episodes | 43 videos");
        assertContext(details(1006).putExtra("popular_episodes", true), R.id.tab_popular_episodes, " / Popular Episodes", "Popular Episodes | 10 videos");
    }

    private static void assertContext(Intent intent, int tab, String breadcrumbs, String header) {
        Activity details = open(VideoDetailsActivity.class, intent, R.id.header_counter);
        assertTab(details, tab, breadcrumbs);
        assertEquals(header, header(details));
    }

    @Test
    public void aGuestIsRefusedPremiumAndPayPerViewVideosAndSeesNoSearchTab() {
        // Without a login the premium video 1004 shows only the buy button, labelled Subscribe,
        // and the search tab is hidden.
        Activity premium = open(VideoDetailsActivity.class, details(1004), R.id.selected_video_buy_button);
        assertFalse(shown(premium, R.id.selected_video_watch_button));
        assertEquals("Subscribe", text(premium, R.id.selected_video_buy_button));
        assertFalse(shown(premium, R.id.tab_search));
        premium.findViewById(R.id.selected_video_buy_button).performClick();
        // The chooser is started only after a wait, so it is polled for here; the pay-per-view
        // click below is read without waiting.
        Wait.until(() -> shadowOf(premium).peekNextStartedActivity() != null);
        Intent packages = next(premium, ChoosePackageActivity.class);
        // The chooser receives the video's channel (3, Cinema Gold) and the video id; channel 3 is
        // the extra that narrows the chooser's package list.
        assertEquals("3 Cinema Gold 1004", packages.getIntExtra("selected_channel_id", 0) + " "
                + packages.getStringExtra("selected_channel_name") + " " + packages.getIntExtra("selected_video_id", 0));

        Activity ppv = open(VideoDetailsActivity.class, details(1005), R.id.selected_video_buy_button);
        assertFalse(shown(ppv, R.id.selected_video_watch_button));
        assertEquals("Buy ($4.99)", text(ppv, R.id.selected_video_buy_button));
        ppv.findViewById(R.id.selected_video_buy_button).performClick();
        Intent purchase = shadowOf(ppv).getNextStartedActivity();
        // Pay-per-view leaves the app: an ACTION_VIEW Intent on the purchase address for video
        // 1005.
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8990/web/purchase/video/1005", purchase.getAction() + " " + purchase.getData());
    }

    @Test
    public void aCategorysPopularGridLeftWhileLoadingShowsOnReturnAndKeepsItsCategory() throws Exception {
        Wait.login("alice");
        // The screen is stopped as soon as the request tagged Api:getVideoCategoryParents is
        // queued, and then restarted; the popular grid must still load.
        Activity popular = leaveAndReturn(VideoDetailsActivity.class, details(2001).putExtra("category_id", 21).putExtra("popular_tab", true),
                "Api:getVideoCategoryParents", R.id.header_counter);
        assertEquals("Popular | 6 videos", header(popular));
        click(popular.findViewById(R.id.recyclerview_video_library), 0);
        Intent video = next(popular, VideoDetailsActivity.class);
        // The tile's Intent keeps category 21 and popular_tab and carries no network id, so the
        // default 0 is read back for it.
        assertEquals("21 0 true", video.getIntExtra("category_id", 0) + " " + video.getIntExtra("network_id", 0)
                + " " + video.getBooleanExtra("popular_tab", false));
    }
}
