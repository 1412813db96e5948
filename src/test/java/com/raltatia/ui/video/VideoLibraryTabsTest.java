/*
 * Drives the video library's browsing screens under Robolectric in a landscape 960x540 dp
 * configuration, with alice signed in. Each navigation test walks from a list screen into its
 * children by clicking a grid position and following the started activity. At each level it
 * compares the header title and counter, the tile texts, and the extras handed to the next screen.
 * Paged grids are checked at their first page of 20 items and again after scrolling until the
 * adapter holds the server's total. Two tests instead hand a screen class and an Api request tag
 * to the Library helpers leaveAndReturn and finishing.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.video.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The video library's tab screens on the stand-in's library, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoLibraryTabsTest {

    /**
     * Login comes after the backend reset because the reset drops the session's key, as the
     * WelcomeFragmentTest logout case shows, so signing in first would leave alice unknown to the
     * server.
     */
    @Before
    public void setUp() throws Exception {
        Wait.freshBackend();
        Wait.login("alice");
    }

    /**
     * The category, listing, network and latest screens all put their items in the same
     * recyclerview_video_library view, so one lookup serves every grid in this class.
     */
    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerview_video_library);
    }

    /**
     * Joins title and counter with " | " so one assertEquals checks both, for example "All
     * Categories | Category 1 of 3".
     */
    private static String header(Activity activity) {
        return text(activity, R.id.header_title) + " | " + text(activity, R.id.header_counter);
    }

    /**
     * Walks three levels of the tree. The top list has 3 categories, Series at position 1 has 2
     * subcategories, and Drama at position 0 is a video listing of 25. A tile with subcategories
     * shows a category count, and a leaf category shows a video count, as Documentaries does at
     * the top.
     */
    @Test
    public void categoriesLeadThroughSubcategoriesToTheirVideosPagedToTheTotal() {
        Activity top = open(TopLevelCategoriesActivity.class, intent(TopLevelCategoriesActivity.class), R.id.header_counter);
        assertTab(top, R.id.tab_categories, " / Categories");
        assertEquals("All Categories | Category 1 of 3", header(top));
        assertEquals("Movies 1 category, Series 2 categories, Documentaries 3 videos", tiles(grid(top)));

        click(grid(top), 1);
        Activity series = follow(top, CategoryListingActivity.class, R.id.header_counter);
        assertTab(series, R.id.tab_categories, " / Categories / Series");
        assertEquals("Series Categories | Category 1 of 2", header(series));
        assertEquals("Drama 25 videos, Comedy 6 videos", tiles(grid(series)));

        click(grid(series), 0);
        Activity drama = follow(series, CategoryListingActivity.class, R.id.header_counter);
        assertTab(drama, R.id.tab_categories, " / Categories / Series / Drama");
        assertEquals("Drama Videos | Video 1 of 25", header(drama));
        // Only the first page of 20 of Drama's 25 videos is in the adapter until the grid is
        // scrolled.
        assertEquals(20, grid(drama).getAdapter().getItemCount());
        scrollUntil(grid(drama), 25);
        assertEquals(25, grid(drama).getAdapter().getItemCount());
        // The greedy ".*, " strips everything up to the last separator, leaving only the 25th
        // tile, so this checks the final page reached the real last episode.
        assertEquals("45:00 Harbor Lights - Episode 25", tiles(grid(drama)).replaceAll(".*, ", ""));

        // Position 24 is the 25th video. The details intent carries video_id 2025 and Drama's
        // category_id 21, the same id the next test passes to CategoryListingActivity directly.
        click(grid(drama), 24);
        Intent video = next(drama, VideoDetailsActivity.class);
        assertEquals(2025, video.getIntExtra("video_id", 0));
        assertEquals(21, video.getIntExtra("category_id", 0));
    }

    /**
     * leaveAndReturn is given the screen, its intent, the tag of the request that screen loads,
     * and a view to wait for. After it returns, the loaded content must still be on screen.
     */
    @Test
    public void screensLeftWhileLoadingShowTheirContentOnReturn() {
        Activity top = leaveAndReturn(TopLevelCategoriesActivity.class, intent(TopLevelCategoriesActivity.class),
                "Api:getTopLevelVideoCategories", R.id.header_counter);
        assertEquals("Movies 1 category, Series 2 categories, Documentaries 3 videos", tiles(grid(top)));
        Activity drama = leaveAndReturn(CategoryListingActivity.class, intent(CategoryListingActivity.class).putExtra("category_id", 21),
                "Api:getItemsPerCategory", R.id.header_counter);
        assertEquals("Drama Videos | Video 1 of 25", header(drama));
        // The popular screen has no shared header, so its own episodes counter view is the one
        // handed over and checked.
        Activity popular = leaveAndReturn(PopularContentActivity.class, intent(PopularContentActivity.class),
                "Api:getPopularVideoNetworks", R.id.header_popular_episodes_counter);
        assertEquals("8 videos", text(popular, R.id.header_popular_episodes_counter));
    }

    /**
     * Each call gives finishing the request tag and a block whose last step destroys the activity.
     * NetworkListingActivity reads the network as category_id, here 92, Beta Network's id in the
     * next test.
     */
    @Test
    public void screensClosedWhileLoadingDropTheAnswersThatArriveAfterwards() {
        finishing("Api:getVideoNetworksRoot", () -> Robolectric.buildActivity(NetworksActivity.class, intent(NetworksActivity.class))
                .create().start().resume().pause().stop().destroy());
        finishing("Api:getVideoCategoryParents", () -> Robolectric.buildActivity(NetworkListingActivity.class,
                intent(NetworkListingActivity.class).putExtra("category_id", 92)).create().start().resume().pause().stop().destroy());
        // setup() brings the search screen to resumed so the typed query and the click act on a
        // live screen. The query must be non-empty, because the last test shows an empty one is
        // refused without loading.
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent(SearchActivity.class)).setup();
        ((EditText) search.get().findViewById(R.id.search_input)).setText("harbor");
        finishing("Api:searchVideos", () -> {
            // The click and the teardown run inside the same block, so the searchVideos answer can
            // only arrive after destroy.
            search.get().findViewById(R.id.search_button).performClick();
            search.pause().stop().destroy();
        });
    }

    /**
     * Beta Network is position 1 of 3, and its listing holds one video, hence "Video 1 of 1".
     * Position 0 opens video 1103, and the details intent names the network as network_id 92. The
     * popular screen's network click passes the id as category_id instead.
     */
    @Test
    public void networksListTheNetworksAndANetworkItsEpisodes() {
        Activity networks = open(NetworksActivity.class, intent(NetworksActivity.class), R.id.header_counter);
        assertTab(networks, R.id.tab_networks, " / Networks");
        assertEquals("All Networks | Network 1 of 3", header(networks));
        assertEquals("Alpha Network, Beta Network, Gamma Network", tiles(grid(networks)));

        click(grid(networks), 1);
        Activity beta = follow(networks, NetworkListingActivity.class, R.id.header_counter);
        assertTab(beta, R.id.tab_networks, " / Networks / Beta Network");
        assertEquals("All Beta Network | Video 1 of 1", header(beta));
        assertEquals("30:00 Beta Kitchen", tiles(grid(beta)));

        click(grid(beta), 0);
        Intent video = next(beta, VideoDetailsActivity.class);
        assertEquals(1103, video.getIntExtra("video_id", 0));
        assertEquals(92, video.getIntExtra("network_id", 0));
    }

    /**
     * Each of the three lists has its own view id. Categories appear in a different order from the
     * top-level screen, with Series before Movies. Of the 8 episodes, only the first three tiles
     * are checked, through startsWith.
     */
    @Test
    public void popularShowsTheMostViewedCategoriesNetworksAndEpisodes() {
        Activity popular = open(PopularContentActivity.class, intent(PopularContentActivity.class), R.id.header_popular_episodes_counter);
        assertTab(popular, R.id.tab_popular, " / Popular");
        RecyclerView categories = popular.findViewById(R.id.recyclerview_popular_categories);
        RecyclerView networks = popular.findViewById(R.id.recyclerview_popular_networks);
        RecyclerView episodes = popular.findViewById(R.id.recyclerview_popular_episodes);
        assertEquals("Series 2 categories, Movies 1 category, Documentaries 3 videos", tiles(categories));
        assertEquals("3 networks | Alpha Network, Beta Network, Gamma Network",
                text(popular, R.id.header_popular_networks_counter) + " | " + tiles(networks));
        assertEquals("8 videos", text(popular, R.id.header_popular_episodes_counter));
        assertTrue(tiles(episodes).startsWith("50:00 Ocean Deep, 2:00:00 Golden Vault, 30:00 Beta Kitchen"));

        // Position 0 is Series, whose id is 20. Position 2 of the networks is Gamma, id 93.
        // Episode 0 is Ocean Deep, video 1006, opened with the popular_episodes flag so the
        // details screen knows its source.
        click(categories, 0);
        assertEquals(20, next(popular, CategoryListingActivity.class).getIntExtra("category_id", 0));
        click(networks, 2);
        assertEquals(93, next(popular, NetworkListingActivity.class).getIntExtra("category_id", 0));
        click(episodes, 0);
        Intent video = next(popular, VideoDetailsActivity.class);
        assertEquals(1006, video.getIntExtra("video_id", 0));
        assertTrue(video.getBooleanExtra("popular_episodes", false));
    }

    /**
     * Newest first, so Office Hours Episode 4 precedes Harbor Lights Episode 25. Twenty of 43 load
     * before scrolling. The last tile after the full scroll is Broken Reel, and position 42, the
     * 43rd, opens video 1010 with latest_episodes set.
     */
    @Test
    public void latestEpisodesArePagedNewestFirstToTheTotal() {
        Activity latest = open(LatestEpisodesActivity.class, intent(LatestEpisodesActivity.class), R.id.header_counter);
        assertTab(latest, R.id.tab_latest_episodes, " / Latest Episodes");
        assertEquals("Latest Episodes | Video 1 of 43", header(latest));
        assertTrue(tiles(grid(latest)).startsWith("25:00 Office Hours - Episode 4, 45:00 Harbor Lights - Episode 25"));
        assertEquals(20, grid(latest).getAdapter().getItemCount());
        scrollUntil(grid(latest), 43);
        assertEquals(43, grid(latest).getAdapter().getItemCount());
        assertEquals("30:00 Broken Reel", tiles(grid(latest)).replaceAll(".*, ", ""));

        click(grid(latest), 42);
        Intent video = next(latest, VideoDetailsActivity.class);
        assertEquals(1010, video.getIntExtra("video_id", 0));
        assertTrue(video.getBooleanExtra("latest_episodes", false));
    }

    @Test
    public void searchFindsVideosOrNoneRefusesAnEmptyQueryAndItsTabsWork() {
        Activity search = open(SearchActivity.class, intent(SearchActivity.class), R.id.search_input);
        EditText query = search.findViewById(R.id.search_input);
        search.findViewById(R.id.search_button).performClick();
        // getError returns a CharSequence that is null when no error is set. String.valueOf turns
        // that into "null", so a missing error fails as a readable mismatch.
        assertEquals("Search query cannot be empty", String.valueOf(query.getError()));
        assertFalse(shown(search, R.id.loading));

        // "harbor" yields 25 results, all in the adapter without scrolling, unlike the paged
        // grids. The first result is video 2001, and the query travels on as search_query.
        query.setText("harbor");
        search.findViewById(R.id.search_button).performClick();
        Wait.until(() -> shown(search, R.id.search_results_header));
        RecyclerView results = search.findViewById(R.id.recyclerview_search_results);
        assertEquals("Video 1 of 25", text(search, R.id.search_results_counter));
        assertEquals(25, results.getAdapter().getItemCount());
        click(results, 0);
        Intent video = next(search, VideoDetailsActivity.class);
        assertEquals(2001, video.getIntExtra("video_id", 0));
        assertEquals("harbor", video.getStringExtra("search_query"));

        // A query with no matches must hide both the results list and its header, so the earlier
        // harbor results cannot stay visible beside no_search_results.
        query.setText("no such video");
        search.findViewById(R.id.search_button).performClick();
        Wait.until(() -> shown(search, R.id.no_search_results));
        assertFalse(shown(search, R.id.recyclerview_search_results) || shown(search, R.id.search_results_header));

        // The search screen carries the same tab bar, and its latest-episodes tab starts
        // LatestEpisodesActivity.
        search.findViewById(R.id.tab_latest_episodes).performClick();
        next(search, LatestEpisodesActivity.class);
    }
}
