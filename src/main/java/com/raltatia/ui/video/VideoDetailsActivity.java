/*
 * Shows one video's details above a grid of related videos. The grid's source comes from the
 * launch intent: a category, a network, a search query, latest episodes or popular episodes.
 * onCreate reads the extras, shows the matching tab, then chains Volley requests through
 * callbacks: video details first, then breadcrumbs for a category or network, then the first page
 * of the list. Only after the chain finishes do the details and grid fragments replace the loading
 * fragment. The nested fragments read the video, list, total and ids from the hosting activity,
 * and the paged grids append later pages to that same list. Failed requests show an error fragment
 * in the grid area.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns every piece of loaded state, and the static nested fragments below reach it by
 * casting their host. It must therefore finish loading before it commits any fragment that reads
 * that state. Each tile or tab click starts a fresh instance of this activity with new extras and
 * no transition animation, rather than reloading data in place.
 */
public class VideoDetailsActivity extends BaseActivity {
    /**
     * Intent extra keys. EXTRA_VIDEO_ID is required, and a missing or zero value leaves the
     * screen. EXTRA_CATEGORY_ID and EXTRA_NETWORK_ID may be combined with EXTRA_POPULAR_TAB. The
     * search, popular-episodes and latest-episodes keys are read only when neither the category id
     * nor the network id is positive.
     */
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_NETWORK_ID = "network_id";
    public static final String EXTRA_POPULAR_TAB = "popular_tab";
    public static final String EXTRA_SEARCH_QUERY = "search_query";
    public static final String EXTRA_POPULAR_EPISODES = "popular_episodes";
    public static final String EXTRA_LATEST_EPISODES = "latest_episodes";

    private static final String TAG = VideoDetailsActivity.class.getName();

    /**
     * Zero means no video id was supplied, because zero is the default passed to getIntExtra.
     */
    private int mSelectedVideoId;
    /**
     * A positive category id selects category mode and wins over a positive network id in every
     * branch of onCreate and onResume.
     */
    private int mSelectedCategoryId;
    /**
     * Used only when the category id is not positive. It is passed to the same per-category and
     * parents requests as a category id would be.
     */
    private int mSelectedNetworkId;
    /**
     * Read only in category or network mode. When true, the grid shows popular videos instead of
     * the paged full list.
     */
    private boolean mPopularTabRequested;
    /**
     * Read only when neither id is positive. A null or empty query does not count as search mode.
     */
    private String mSearchQuery;
    /**
     * Popular-episodes mode applies only when no category, network, search query or
     * latest-episodes flag has claimed the screen, because it is the last branch checked.
     */
    private boolean mPopularEpisodes = false;
    /**
     * Checked before mPopularEpisodes, so an intent carrying both flags is treated as latest
     * episodes.
     */
    private boolean mLatestEpisodes = false;

    /**
     * onCreate makes visible and selects the one tab that matches the current mode. It gives click
     * listeners to the category, network, popular and search tabs. The search tab's visibility is
     * decided later by the application settings callback.
     */
    private TextView mTabAllVideos;
    private TextView mTabAllEpisodes;
    private TextView mTabPopularContent;
    private TextView mTabSearchResults;
    private FrameLayout mTabSearch;
    private TextView mTabLatestEpisodes;
    private TextView mTabPopularEpisodes;

    /**
     * Total size of a paged list, taken from the response pager only when offset 0 is loaded.
     * Popular, search and popular-episodes requests never set it, so it stays 0 in those modes.
     */
    private int mTotalVideos = 0;
    /**
     * The single list shared with the grid fragments. getVideos hands out this same reference, so
     * the fragments' onLoadMore appends land here as well.
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Null until loadVideoDetails succeeds. VideoDetailsFragment dereferences it, so
     * showVideoDetailsFragment is called only from the success paths of the load chain.
     */
    private Video mSelectedVideo;
    /**
     * Ancestors returned by the parents request, appended in response order. The list is never
     * cleared, so a second loadBreadcrumbs call on the same instance would add duplicates.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();
    private Api mApi;
    private TextView mBreadcrumbsTitle;
    /**
     * Created once and reused, so successive loading steps update the message of the fragment
     * already on screen instead of replacing it.
     */
    private LoadingFragment mLoadingFragment;

    /**
     * Sets up the tabs for the mode chosen by the extras, then runs the request chain for that
     * mode. Each step swaps the loading message and calls the next loader from the previous one's
     * success callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Discard the saved fragment state so the fragments are rebuilt:
        if (savedInstanceState != null) {
            // The fragments read their data from fields of this activity, and those fields are not
            // saved. Restoring, for example, a VideoDetailsFragment into a recreated activity
            // would give it a null selected video. Dropping this bundle key stops the support
            // fragment manager from re-creating the old fragments.
            savedInstanceState.remove("android:support:fragments");
        }
        // The removal has to come before this call, because super.onCreate is where the support
        // fragment manager restores fragments from the bundle.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_details);

        // The shared request client. Its tags are used by cancelAll here and in onDestroy.
        mApi = Api.getInstance(getApplicationContext());

        mTabAllVideos = (TextView) findViewById(R.id.tab_all_videos);
        mTabAllEpisodes = (TextView) findViewById(R.id.tab_all_episodes);
        mTabPopularContent = (TextView) findViewById(R.id.tab_popular_content);
        mTabSearchResults = (TextView) findViewById(R.id.tab_search_results);
        mTabSearch = (FrameLayout) findViewById(R.id.tab_search);
        mTabLatestEpisodes = (TextView) findViewById(R.id.tab_latest_episodes);
        mTabPopularEpisodes = (TextView) findViewById(R.id.tab_popular_episodes);

        // Get video ID from the extra provided into the intent:
        mSelectedVideoId = getIntent().getIntExtra(EXTRA_VIDEO_ID, 0);
        // Without a video id there is nothing to show. The user is sent to the top-level
        // categories screen, and this activity is finished.
        if (mSelectedVideoId == 0) {
            Intent intent = new Intent(this, TopLevelCategoriesActivity.class);
            startActivity(intent);
            finish();
        }

        // Both ids default to 0. A positive value in either one suppresses reading of the search
        // and episode extras in the else branch.
        mSelectedCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
        mSelectedNetworkId = getIntent().getIntExtra(EXTRA_NETWORK_ID, 0);
        // The popular-tab flag is only meaningful together with a category or network id; in the
        // other modes it keeps its default of false.
        if (mSelectedCategoryId > 0 || mSelectedNetworkId > 0) {
            mPopularTabRequested = getIntent().getBooleanExtra(EXTRA_POPULAR_TAB, false);
        } else {
            mSearchQuery = getIntent().getStringExtra(EXTRA_SEARCH_QUERY);
            mPopularEpisodes = getIntent().getBooleanExtra(EXTRA_POPULAR_EPISODES, false);
            mLatestEpisodes = getIntent().getBooleanExtra(EXTRA_LATEST_EPISODES, false);
        }

        // The same precedence as the loading chain: category, then network, then a non-empty
        // search query, then latest episodes, then popular episodes. With none of them set, no tab
        // is made visible or selected.
        if (mSelectedCategoryId > 0) {
            mTabAllVideos.setVisibility(View.VISIBLE);
            mTabPopularContent.setVisibility(View.VISIBLE);
            if (mPopularTabRequested) {
                mTabPopularContent.setSelected(true);
            } else {
                mTabAllVideos.setSelected(true);
            }
        } else if (mSelectedNetworkId > 0) {
            mTabAllEpisodes.setVisibility(View.VISIBLE);
            mTabPopularContent.setVisibility(View.VISIBLE);
            if (mPopularTabRequested) {
                mTabPopularContent.setSelected(true);
            } else {
                mTabAllEpisodes.setSelected(true);
            }
        } else if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
            mTabSearchResults.setVisibility(View.VISIBLE);
            mTabSearchResults.setSelected(true);
        } else if (mLatestEpisodes) {
            mTabLatestEpisodes.setVisibility(View.VISIBLE);
            mTabLatestEpisodes.setSelected(true);
        } else if (mPopularEpisodes) {
            mTabPopularEpisodes.setVisibility(View.VISIBLE);
            mTabPopularEpisodes.setSelected(true);
        }

        mBreadcrumbsTitle = (TextView) findViewById(R.id.breadcrumbs);

        // Switching tabs relaunches this activity for the same video and category without the
        // popular flag, so the new instance loads the paged full list. The current instance stays
        // on the back stack.
        mTabAllVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, mSelectedVideoId);
                intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // Same as the all-videos tab but keyed by the network id, so the relaunched instance shows
        // the all-episodes grid.
        mTabAllEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, mSelectedVideoId);
                intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedNetworkId);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // Carries over whichever of the two ids is positive and sets the popular flag, so one
        // listener serves both category and network mode.
        mTabPopularContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, mSelectedVideoId);
                if (mSelectedCategoryId > 0) {
                    intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                }
                if (mSelectedNetworkId > 0) {
                    intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedNetworkId);
                }
                intent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_TAB, true);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // Sets the breadcrumb text to the search label before opening the search screen, again
        // without a transition animation.
        mTabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_search));
                Intent intent = new Intent(VideoDetailsActivity.this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // Check if the user has access to use the search functionality and hide/show the search button accordingly:
        try {
            // processSettings reports back through a callback, so the search tab shows or hides
            // once the application's settings are available, independently of the video requests
            // below.
            MyApplication application = (MyApplication) getApplication();
            application.processSettings(new OnApplicationSettingsRetrieved() {
                @Override
                public void onApplicationSettingsRetrieved(MyApplication application) {
                    if (application.hasPermissionUseSearch()) {
                        mTabSearch.setVisibility(View.VISIBLE);
                    } else {
                        mTabSearch.setVisibility(View.GONE);
                    }
                }
            });
        } catch (ClassCastException e) {
            // Reached when the application object is not a MyApplication. The search tab stays
            // hidden because no permission can be checked.
            mTabSearch.setVisibility(View.GONE);
        }

        // The loading fragment fills the grid container while the chain runs. Later steps either
        // replace it with a grid or an error fragment, or remove it in the plain mode.
        showLoadingFragment(R.string.loading_video_details);

        // Every branch starts only after the video details have loaded. If any request in a chain
        // fails, its loader shows an error fragment and never calls the next listener, so the
        // chain simply stops there.
        loadVideoDetails(new OnLoadCompleteListener() {
            @Override
            public void onLoaded() {

                // Category mode: breadcrumbs first, so the title is set before the grid appears.
                // Then either the popular list or the first page of 20 videos is loaded.
                if (mSelectedCategoryId > 0) {
                    showLoadingFragment(getString(R.string.loading_breadcrumbs));

                    loadBreadcrumbs(mSelectedCategoryId, false, new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {

                            // Popular mode needs no paging. loadPopularVideos appends straight
                            // into mVideos and only signals completion.
                            if (mPopularTabRequested) {
                                showLoadingFragment(R.string.loading_popular_videos);

                                loadPopularVideos(mSelectedCategoryId, new OnLoadCompleteListener() {
                                    @Override
                                    public void onLoaded() {
                                        showVideoDetailsFragment();
                                        showPopularFragment();
                                    }
                                });
                            } else {
                                showLoadingFragment(R.string.loading_all_videos);

                                // Loads offset 0 with a page size of 20, which also stores the
                                // pager total in mTotalVideos for the grid's header and its
                                // load-more guard.
                                loadSpecificCategoryVideos(mSelectedCategoryId, 0, 20, new OnLoadedVideosListener() {
                                    @Override
                                    public void onLoaded(List<Video> videos) {

                                        // The paged loader hands back a fresh list rather than
                                        // filling mVideos, so the first page is copied into the
                                        // shared list before the grid reads it.
                                        for (Video video : videos) {
                                            mVideos.add(video);
                                        }

                                        // The details fragment goes into its own container, and
                                        // the grid then replaces the loading fragment in the main
                                        // container. Both reads happen in the fragments' view
                                        // creation, after the data is in place.
                                        showVideoDetailsFragment();
                                        showAllVideosFragment();
                                    }
                                });
                            }

                        }
                    });
                } else if (mSelectedNetworkId > 0) {
                    // Network mode mirrors category mode. The network id goes to the same parents
                    // request with network set to true, which drops the first breadcrumb.
                    showLoadingFragment(getString(R.string.loading_breadcrumbs));

                    loadBreadcrumbs(mSelectedNetworkId, true, new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {

                            if (mPopularTabRequested) {
                                showLoadingFragment(R.string.loading_popular_episodes);

                                loadPopularVideos(mSelectedNetworkId, new OnLoadCompleteListener() {
                                    @Override
                                    public void onLoaded() {
                                        showVideoDetailsFragment();
                                        showPopularFragment();
                                    }
                                });
                            } else {
                                showLoadingFragment(R.string.loading_all_episodes);

                                // The network id is used with the per-category videos request,
                                // with the same page size of 20 and offset 0.
                                loadSpecificCategoryVideos(mSelectedNetworkId, 0, 20, new OnLoadedVideosListener() {
                                    @Override
                                    public void onLoaded(List<Video> videos) {

                                        for (Video video : videos) {
                                            mVideos.add(video);
                                        }

                                        showVideoDetailsFragment();
                                        showAllEpisodesFragment();
                                    }
                                });
                            }

                        }
                    });
                } else if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
                    // Search mode has no breadcrumbs request; the title is set from a fixed label
                    // before the results are fetched.
                    setBreadcrumbsTitle(getString(R.string.search_results));

                    showLoadingFragment(getString(R.string.loading_search_results));

                    loadSearchResults(new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            showVideoDetailsFragment();
                            showSearchResultsFragment();
                        }
                    });
                } else if (mLatestEpisodes) {
                    // Latest episodes have a fixed title and use their own paged request. Offset 0
                    // again records the pager total.
                    setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));

                    showLoadingFragment(R.string.loading_all_episodes);

                    loadLatestEpisodes(0, 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            for (Video video : videos) {
                                mVideos.add(video);
                            }

                            showVideoDetailsFragment();
                            showLatestEpisodesFragment();
                        }
                    });
                } else if (mPopularEpisodes) {
                    // Popular episodes have a fixed title and are fetched unpaged straight into
                    // mVideos.
                    setBreadcrumbsTitle(getString(R.string.popular_episodes_title));

                    showLoadingFragment(R.string.loading_all_episodes);

                    loadPopularEpisodes(new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            showVideoDetailsFragment();
                            showPopularEpisodesFragment();
                        }
                    });
                } else {
                    // No list mode was given: only the details are shown, and the loading fragment
                    // is removed so the grid area is left empty.
                    showVideoDetailsFragment();
                    hideLoadingFragment();
                }
            }
        });
    }

    /**
     * Records where the user is, using the same mode precedence as onCreate, so each mode writes
     * its own kind of history entry with the video id and its category, network or query.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from playback or purchase screens, so the entry
        // is rewritten with the same values each time.
        if (mSelectedCategoryId > 0) {
            if (mPopularTabRequested) {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularTabVideos(mSelectedVideoId, mSelectedCategoryId);
            } else {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsAllVideos(mSelectedVideoId, mSelectedCategoryId);
            }
        } else if (mSelectedNetworkId > 0) {
            if (mPopularTabRequested) {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(mSelectedVideoId, mSelectedNetworkId);
            } else {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsAllEpisodes(mSelectedVideoId, mSelectedNetworkId);
            }
        } else if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsSearchResults(mSelectedVideoId, mSearchQuery);
        } else if (mLatestEpisodes) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsLatestEpisodes(mSelectedVideoId);
        } else if (mPopularEpisodes) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularEpisodes(mSelectedVideoId);
        }

        // Disable the transition animation regardless of the conditions:
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // The tags listed below are the ones used by the seven loaders in this class. The
        // subscribe button's channel request in VideoDetailsFragment is not among them.
        super.onDestroy();

        // Pending requests are cancelled by tag when the activity is destroyed. Their callbacks
        // would otherwise commit fragments on a destroyed activity.
        mApi.cancelAll("Api:getVideo");
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.cancelAll("Api:getPopularVideosPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.cancelAll("Api:searchVideos");
        mApi.cancelAll("Api:getLatestVideoEpisodes");
        mApi.cancelAll("Api:getPopularVideoEpisodes");
    }

    /**
     * Completion callback for loaders that write into activity fields. Paged loaders use a
     * listener that receives the page instead.
     */
    private interface OnLoadCompleteListener {
        void onLoaded();
    }

    /**
     * Targets the separate details container, so later grid or error fragments in the main
     * container leave the details in place. commitAllowingStateLoss lets a response that arrives
     * after the state is saved still commit.
     */
    private void showVideoDetailsFragment() {
        // Create and start a new instance of the VideoDetailsFragment:
        VideoDetailsFragment newFragment = VideoDetailsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.video_container, newFragment).commitAllowingStateLoss();
    }

    /**
     * Each show method replaces whatever occupies the main container, which is normally the
     * loading fragment, with a new instance that reads the activity's current data.
     */
    private void showAllVideosFragment() {
        // Create and start a new instance of the AllVideosFragment:
        AllVideosFragment newFragment = AllVideosFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    private void showAllEpisodesFragment() {
        // Create and start a new instance of the AllEpisodesFragment:
        AllEpisodesFragment newFragment = AllEpisodesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    private void showPopularFragment() {
        // Create and start a new instance of the PopularFragment:
        PopularFragment newFragment = PopularFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    private void showSearchResultsFragment() {
        // Create and start a new instance of the SearchResultsFragment:
        SearchResultsFragment newFragment = SearchResultsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    private void showLatestEpisodesFragment() {
        // Create and start a new instance of the LatestEpisodesFragment:
        LatestEpisodesFragment newFragment = LatestEpisodesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    private void showPopularEpisodesFragment() {
        // Create and start a new instance of the PopularEpisodesFragment:
        PopularEpisodesFragment newFragment = PopularEpisodesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, newFragment).commitAllowingStateLoss();
    }

    /**
     * Adds the leading separator. A getBreadcrumbsTitle result of "P / B" is displayed as " / P /
     * B".
     */
    private void setBreadcrumbsTitle(String customTitle) {
        mBreadcrumbsTitle.setText(" / " + customTitle);
    }

    /**
     * Builds prefix followed by " / name" for each breadcrumb from index stripCount on. With
     * breadcrumbs A, B, C and stripCount 1 the result is "prefix / B / C". With a stripCount at or
     * above the size, only the prefix is returned.
     */
    public String getBreadcrumbsTitle(String prefix, int stripCount) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);

        if (mBreadcrumbs.size() > 0) {
            for (int i = stripCount; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);
                builder.append(" / ");
                builder.append(category.getName());
            }
        }

        return builder.toString();
    }

    /**
     * Fetches the selected video, fills mSelectedVideo including access, ticket, price and the
     * playable URL, and calls the listener only on success. Every failure ends in
     * showErrorFragment, so the listener is the only way the chain continues.
     */
    public void loadVideoDetails(final OnLoadCompleteListener listener) {
        // Drops any earlier details request of this kind still pending, so only the newest
        // response reaches the callback.
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(mSelectedVideoId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            // The status field of the JSON body decides success, not the transport
                            // result. Transport failures arrive in the error listener below.
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!
                                JSONObject json = response.getJSONObject("video");
                                // Builds the base video from the JSON. The remaining keys are read
                                // separately here, and any missing required key raises
                                // JSONException, which is shown as a JSON error.
                                mSelectedVideo = ApiHelper.getVideoFromJson(json);

                                // Set the "is PPV" flag:
                                mSelectedVideo.setPpv(json.getBoolean("ppv"));
                                // Starts as false and becomes true only through the premium rule
                                // or a PPV ticket. It decides whether the HLS source is read.
                                boolean hasAccess = false;

                                // Determine if the video is premium:
                                if (json.has("is_premium") && json.has("has_access")) {
                                    // Premium only when the video and its channel are both
                                    // premium. Example: is_premium true, channel_is_premium false,
                                    // has_access false gives premium false and access true, so the
                                    // video is playable. If is_premium or has_access is absent,
                                    // both flags stay as getVideoFromJson set them.
                                    if (json.getBoolean("is_premium") &&
                                            json.has("channel_is_premium") &&
                                            json.getBoolean("channel_is_premium")) {
                                        mSelectedVideo.setPremium(true);
                                        mSelectedVideo.setAccess(json.getBoolean("has_access"));
                                    } else {
                                        mSelectedVideo.setPremium(false);
                                        mSelectedVideo.setAccess(true);
                                    }
                                }

                                // Check if the user has access to view this premium channel's content:
                                if (!mSelectedVideo.isPremium() || mSelectedVideo.hasAccess()) {
                                    // Access follows from either not being premium or having
                                    // access. A premium video without access leaves this false
                                    // unless the PPV rule below overrides it.
                                    hasAccess = true;
                                }

                                // Check if the user has a ticket for viewing this pay-per-view channel's content:
                                if (mSelectedVideo.isPpv()) {
                                    // For PPV the ticket replaces the premium result: with
                                    // has_ticket true, hasAccess becomes true even for premium
                                    // content without access, and with false it becomes false.
                                    // Price is required in both cases.
                                    mSelectedVideo.setTicket(json.getBoolean("has_ticket"));

                                    // If there is no ticket, then get the video's purchase URL:
                                    if (!mSelectedVideo.hasTicket()) {
                                        // The purchase URL is read only without a ticket; the buy
                                        // button in VideoDetailsFragment opens it.
                                        mSelectedVideo.setPurchaseUrl(json.getString("purchase_url"));
                                    }

                                    mSelectedVideo.setPrice(json.getString("price"));
                                    hasAccess = mSelectedVideo.hasTicket();
                                }

                                // Get the playable video file URL:
                                if (hasAccess) {
                                    // Use the HLS source URL:
                                    String hlsVideoUrl = json.getJSONObject("sources").getString("hls");
                                    // The sources object and its hls key are required once access
                                    // is granted. An empty value is turned into a JSONException so
                                    // it takes the same error path as a missing key.
                                    if (hlsVideoUrl != null && !hlsVideoUrl.isEmpty()) {
                                        mSelectedVideo.setUrl(hlsVideoUrl);
                                    } else {
                                        // Thrown inside the try, so it is caught below and shown
                                        // as the generic JSON error, with the no-source text only
                                        // going to the log.
                                        throw new JSONException(getString(R.string.no_video_source));
                                    }
                                }

                                // Set the video rating and its duration:
                                mSelectedVideo.setRating((float) json.getDouble("rating"));
                                mSelectedVideo.setDuration(json.getLong("duration"));

                                // Find and set the video's external URL:
                                String externalUrl = json.getString("url");
                                // The external URL is stored for every video; the PPV buy
                                // instructions show it.
                                mSelectedVideo.setExternalUrl(externalUrl);
                                // Success returns before showErrorFragment, which sits after the
                                // try and is reached only by the two failure paths that assign the
                                // error strings.
                                listener.onLoaded();
                                return;
                            } else {
                                // A non-200 status is shown using the server's own fields. For
                                // example, status 404 with title T gives the title "404. T" and
                                // the reason as the message.
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            // Logs the message, or the exception's string when the message is
                            // empty, then falls back to the generic JSON error texts.
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport-level failures, as reported by Volley, are shown with the
                        // generic communication error texts.
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Fetches the ancestors of a category or network, appends them to mBreadcrumbs and sets the
     * breadcrumb title. The listener runs only on success; failures show the error fragment.
     */
    public void loadBreadcrumbs(int categoryId, final boolean network, final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!
                                JSONArray jsonArray = response.getJSONArray("categories");
                                // Every entry needs an id and a name. One bad entry fails the
                                // whole request as a JSON error, unlike the video lists, which
                                // skip bad items.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    int categoryId = jsonObject.getInt("id");
                                    String categoryTitle = jsonObject.getString("name");

                                    VideoCategory category = new VideoCategory(categoryId, categoryTitle);

                                    mBreadcrumbs.add(category);
                                }

                                // The networks title skips index 0 of the returned ancestors, so
                                // with ancestors X, Y it reads " / networks label / Y", while
                                // categories keep every ancestor.
                                if (network) {
                                    // Networks breadcrumbs, skipping the first parent:
                                    setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_networks), 1));
                                } else {
                                    // Categories breadcrumbs:
                                    setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_categories), 0));
                                }

                                listener.onLoaded();
                                return;
                            } else {
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Loads one page of a category's or network's videos and hands it to the listener without
     * touching mVideos. Callers decide where the page goes. The onCreate chain and both paged
     * fragments use this method, with offset 0 for the first page.
     */
    public void loadSpecificCategoryVideos(int categoryId, final int offset, int limit, final OnLoadedVideosListener listener) {
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, offset, limit,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!

                                List<Video> videos = new ArrayList<>();

                                JSONArray jsonArray = response.getJSONArray("videos");
                                // Items are parsed one by one so a single malformed video is
                                // logged and dropped while the rest of the page is still
                                // delivered.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Video video = ApiHelper.getVideoFromJson(jsonObject);
                                        videos.add(video);
                                    } catch (JSONException e) {
                                        // Skip this broken video:
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                // Only the first page reads the pager, so the total used by the
                                // load-more guard is fixed at what the server reported for offset
                                // 0.
                                if (offset == 0) {
                                    // Read the total count from the pager on the first page:
                                    JSONObject jsonPager = response.getJSONObject("pager");
                                    mTotalVideos = jsonPager.getInt("total");
                                }

                                // The page may be shorter than the requested limit, because of
                                // skipped items or because the list has ended.
                                listener.onLoaded(videos);
                                return;
                            } else {
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Unlike the paged loader, this appends straight into the shared mVideos and leaves
     * mTotalVideos untouched. The popular grid counts by list size instead.
     */
    public void loadPopularVideos(int categoryId, final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideosPerCategory");
        mApi.getPopularVideosPerCategory(categoryId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!

                                JSONArray jsonArray = response.getJSONArray("videos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Video video = ApiHelper.getVideoFromJson(jsonObject);
                                        mVideos.add(video);
                                    } catch (JSONException e) {
                                        // Skip this broken video:
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                listener.onLoaded();
                                return;
                            } else {
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Runs the search with the query from the intent and appends the results to mVideos. The
     * search call can also throw UnsupportedEncodingException, which leads to the catch at the
     * end.
     */
    public void loadSearchResults(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:searchVideos");
        try {
            // The query passed here is the one from the intent, which onCreate has already checked
            // for null and empty before choosing this mode.
            mApi.searchVideos(mSearchQuery,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String errorTitle;
                            String errorMessage;

                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    // Everything went according to plan!

                                    JSONArray jsonArray = response.getJSONArray("videos");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            Video video = ApiHelper.getVideoFromJson(jsonObject);
                                            mVideos.add(video);
                                        } catch (JSONException e) {
                                            // Skip this broken video:
                                            Log.e(TAG, "Skipped loading video: " + e.toString());
                                        }
                                    }

                                    listener.onLoaded();
                                    return;
                                } else {
                                    errorTitle = response.getString("status") + ". " + response.getString("title");
                                    errorMessage = response.getString("reason");
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                                errorTitle = getResources().getString(R.string.json_error_title);
                                errorMessage = getResources().getString(R.string.json_error_message);
                            }

                            showErrorFragment(errorTitle, errorMessage);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                            String errorTitle = getResources().getString(R.string.communication_error_title);
                            String errorMessage = getResources().getString(R.string.communication_error_details);

                            showErrorFragment(errorTitle, errorMessage);
                        }
                    }
            );
        } catch (UnsupportedEncodingException e) {
            // An encoding failure surfaces as the generic communication error, the same as a
            // transport failure.
            showErrorFragment(
                    getResources().getString(R.string.communication_error_title),
                    getResources().getString(R.string.communication_error_details));
        }
    }

    /**
     * Loads one page of latest episodes, with the same contract as the per-category loader: the
     * page goes to the listener, and offset 0 records the pager total.
     */
    public void loadLatestEpisodes(int offset, int limit, final OnLoadedVideosListener listener) {
        mApi.cancelAll("Api:getLatestVideoEpisodes");
        mApi.getLatestVideoEpisodes(offset, limit,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!

                                List<Video> videos = new ArrayList<>();

                                JSONArray jsonArray = response.getJSONArray("videos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Video video = ApiHelper.getVideoFromJson(jsonObject);
                                        videos.add(video);
                                    } catch (JSONException e) {
                                        // Skip this broken video:
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                // Without this first-page total the latest-episodes grid would
                                // keep a total of 0, and its load-more guard would never request
                                // more.
                                if (offset == 0) {
                                    // Get the pager metadata for API response:
                                    JSONObject jsonPager = response.getJSONObject("pager");
                                    mTotalVideos = jsonPager.getInt("total");
                                }

                                listener.onLoaded(videos);
                                return;
                            } else {
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Fetches popular episodes in one unpaged request and appends them straight into mVideos, with
     * no total recorded.
     */
    public void loadPopularEpisodes(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoEpisodes");
        mApi.getPopularVideoEpisodes(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorTitle;
                        String errorMessage;

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // Everything went according to plan!

                                JSONArray jsonArray = response.getJSONArray("videos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Video video = ApiHelper.getVideoFromJson(jsonObject);
                                        mVideos.add(video);
                                    } catch (JSONException e) {
                                        // Skip this broken video:
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                listener.onLoaded();
                                return;
                            } else {
                                errorTitle = response.getString("status") + ". " + response.getString("title");
                                errorMessage = response.getString("reason");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                            errorTitle = getResources().getString(R.string.json_error_title);
                            errorMessage = getResources().getString(R.string.json_error_message);
                        }

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    /**
     * Returns the live list rather than a copy. Fragments that add to the result are growing the
     * activity's own list.
     */
    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Meaningful only after a paged loader has run with offset 0; otherwise it is 0.
     */
    public int getTotalVideos() {
        return mTotalVideos;
    }

    public int getSelectedCategoryId() {
        return mSelectedCategoryId;
    }

    public int getSelectedNetworkId() {
        return mSelectedNetworkId;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Private, but reachable from the nested VideoDetailsFragment because nested classes share
     * access with their enclosing class.
     */
    private Video getSelectedVideoDetails() {
        return mSelectedVideo;
    }

    /**
     * Paged grid for category mode. It shows the loaded videos and fetches further pages of 20 on
     * scroll, and each tile relaunches this activity for that video in the same category.
     */
    public static class AllVideosFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedCategoryId;

        public static AllVideosFragment newInstance() {
            return new AllVideosFragment();
        }

        /**
         * Both attach variants cast the host. The support library's onAttach(Context) also calls
         * onAttach(Activity), so the field is set before onCreateView. A host of another type
         * fails at attach time.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        /**
         * Builds the grid from the activity's current data, so it must be created only after the
         * first page has been copied into the activity's list.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // mVideos ends up as the activity's own list, not the empty list from the field
            // initializer, so appends in onLoadMore are visible to the activity too.
            mSelectedCategoryId = mVideoDetailsActivity.getSelectedCategoryId();
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.all_videos);

            // The header starts with the total from the pager, not the number loaded. The plural
            // form is chosen by that total.
            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos)));

            // Kept as the raw formatted string so the focus listener can restore the total when a
            // tile loses focus.
            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus restores the total text. Gaining it shows the tile's 1-based
                    // position out of the total.
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        // Adapter positions start at 0. The third tile in a list of 45 gives
                        // position 3, and the format gets 3 and 45 with the plural chosen by 45.
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), position, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            // Every tile shares the one focus listener and gets its own click listener capturing
            // that tile's video.
            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Carries only the video id and category id, so the new
                                    // instance opens on the all-videos tab.
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            // Four columns per row.
            recyclerView.setLayoutManager(gridLayoutManager);

            // The spacing dimension is truncated to whole pixels before being handed to the item
            // decoration.
            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            // setHasFixedSize tells the RecyclerView that adding tiles does not change its own
            // size, so it skips remeasuring itself when the adapter grows.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // onLoadMore is triggered by the scroll listener. Its body requests the next page,
            // using the count already loaded as the offset.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore() {

                    // Stops once the loaded count reaches the total. With a total of 45 the
                    // offsets requested are 20 and then 40, which returns 5, and at 45 no further
                    // request is made.
                    if (mVideos.size() >= mTotalVideos) {
                        return;
                    }

                    // The next page starts at the current size of the shared list. The activity's
                    // loader drops any still-pending page request of this kind before issuing this
                    // one.
                    mVideoDetailsActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            for (final Video video : videos) {
                                // Each new video goes both into the shared list, which moves the
                                // next offset forward, and into the adapter as a new tile.
                                mVideos.add(video);
                                adapter.addVideo(video, onFocusChangeListener,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                                intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                                                startActivity(intent);
                                                mVideoDetailsActivity.overridePendingTransition(0, 0);
                                            }
                                        });
                            }
                        }
                    });
                }
            });

            return view;
        }
    }

    /**
     * Paged grid for network mode. It matches the category grid, except that it pages by network
     * id and its tiles pass the network id, so the relaunched instance opens on the all-episodes
     * tab.
     */
    public static class AllEpisodesFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedNetworkId;

        public static AllEpisodesFragment newInstance() {
            return new AllEpisodesFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // Only the network id is read; it is the id given to the per-category request for
            // further pages.
            mSelectedNetworkId = mVideoDetailsActivity.getSelectedNetworkId();
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.all_episodes);

            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos)));

            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), position, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // With the network extra and no category extra, the new
                                    // instance takes the network branch in onCreate.
                                    intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedNetworkId);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);

            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore() {

                    // Same guard as the category grid: no request once the loaded count has
                    // reached the pager total from the first page.
                    if (mVideos.size() >= mTotalVideos) {
                        return;
                    }

                    // Pages with the network id through the per-category loader at offset equal to
                    // the current list size, 20 at a time.
                    mVideoDetailsActivity.loadSpecificCategoryVideos(mSelectedNetworkId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            for (final Video video : videos) {
                                mVideos.add(video);
                                adapter.addVideo(video, onFocusChangeListener,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                                intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedNetworkId);
                                                startActivity(intent);
                                                mVideoDetailsActivity.overridePendingTransition(0, 0);
                                            }
                                        });
                            }
                        }
                    });
                }
            });

            return view;
        }
    }

    /**
     * Unpaged grid of popular videos for either a category or a network. It counts by list size
     * because the popular request records no total.
     */
    public static class PopularFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedCategoryId;

        public static PopularFragment newInstance() {
            return new PopularFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // Holds the category id, or the network id when the category id is 0, so the one field
            // can be passed back as whichever extra applies.
            mSelectedCategoryId = mVideoDetailsActivity.getSelectedCategoryId();
            if (mSelectedCategoryId == 0) {
                mSelectedCategoryId = mVideoDetailsActivity.getSelectedNetworkId();
            }
            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.popular);

            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            // The counter uses the number of loaded videos, since mTotalVideos stays 0 in this
            // mode.
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size())));

            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), position, mVideos.size());
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // The extra key comes from the activity's category id while
                                    // the value comes from the merged field. In network mode the
                                    // network id is sent under the network key, and the popular
                                    // flag keeps the new instance on this tab.
                                    intent.putExtra(mVideoDetailsActivity.getSelectedCategoryId() > 0
                                            ? VideoDetailsActivity.EXTRA_CATEGORY_ID : VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedCategoryId);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_TAB, true);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);

            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            return view;
        }
    }

    /**
     * Unpaged grid of search results. Its tiles carry the query forward so the new instance
     * repeats the same search.
     */
    public static class SearchResultsFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();
        private String mSearchQuery;

        public static SearchResultsFragment newInstance() {
            return new SearchResultsFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            mSearchQuery = mVideoDetailsActivity.getSearchQuery();

            // With no query the fragment returns the bare inflated layout: no title, counter,
            // tiles or adapter.
            if (mSearchQuery == null || mSearchQuery.isEmpty()) {
                return view;
            }

            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.search_results);

            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size())));

            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), position, mVideos.size());
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // Only the video id and query are passed, so the relaunched
                                    // activity runs the search again rather than reusing these
                                    // results.
                                    intent.putExtra(VideoDetailsActivity.EXTRA_SEARCH_QUERY, mSearchQuery);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);

            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            return view;
        }
    }

    /**
     * Shows the selected video's image, text, rating and duration. It offers exactly one action
     * according to access: subscribe for premium content without access, buy for PPV content
     * without a ticket, and watch for everything else.
     */
    public static class VideoDetailsFragment extends Fragment {
        private static final String TAG = VideoDetailsFragment.class.getName();

        private VideoDetailsActivity mVideoDetailsActivity;
        private LinearLayout mVideoDetails;
        private ImageView mVideoImage;
        private TextView mVideoTitle;
        private TextView mVideoDescription;
        private RatingBar mVideoRating;
        private TextView mVideoDuration;
        private Button mVideoWatchButton;
        private Button mVideoBuyButton;
        private TextView mVideoBuyInstructions;
        private Video mSelectedVideo;

        public static VideoDetailsFragment newInstance() {
            return new VideoDetailsFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_details, container, false);

            mVideoDetails = (LinearLayout) view.findViewById(R.id.selected_video_details);
            mVideoImage = (ImageView) view.findViewById(R.id.selected_video_image);
            mVideoTitle = (TextView) view.findViewById(R.id.selected_video_title);
            mVideoDescription = (TextView) view.findViewById(R.id.selected_video_description);
            mVideoRating = (RatingBar) view.findViewById(R.id.selected_video_rating);
            mVideoDuration = (TextView) view.findViewById(R.id.selected_video_duration);
            mVideoWatchButton = (Button) view.findViewById(R.id.selected_video_watch_button);
            mVideoBuyButton = (Button) view.findViewById(R.id.selected_video_buy_button);
            mVideoBuyInstructions = (TextView) view.findViewById(R.id.selected_video_buy_instructions);

            // Read once at view creation. It relies on loadVideoDetails having finished, which
            // holds because the activity commits this fragment only from the chain's success
            // callbacks.
            mSelectedVideo = mVideoDetailsActivity.getSelectedVideoDetails();

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // A final copy for the buy-instructions branch.
            final Video video = mSelectedVideo;

            // Set up the video preview image, title, description and rating:
            Glide.with(getActivity())
                    .load(mSelectedVideo.getImageUrl())
                    .centerCrop()
                    .into(mVideoImage);
            mVideoTitle.setText(mSelectedVideo.getName());
            String description = mSelectedVideo.getDescription();
            // An empty description is replaced by a placeholder text.
            description = description.isEmpty() ? getString(R.string.no_video_description) : description;
            mVideoDescription.setText(description);

            // The rating was read as a double and narrowed to float in loadVideoDetails, and the
            // duration text comes from the Video model's own formatting.
            mVideoRating.setRating(mSelectedVideo.getRating());
            mVideoDuration.setText(mSelectedVideo.getDurationFormatted());

            // The details block is revealed only once its fields are filled.
            mVideoDetails.setVisibility(View.VISIBLE);

            // Check if a premium video is accessible and use it (or show purchase controls for otherwise inaccessible videos):
            if (mSelectedVideo.isPremium() && !mSelectedVideo.hasAccess()) {
                // Premium without access is checked first, so a video that is both premium without
                // access and PPV without a ticket shows the subscribe action, not buy.
                mVideoWatchButton.setVisibility(View.GONE);

                // The subscribe click first fetches the channel so its name can be passed to the
                // package chooser along with the channel and video ids.
                mVideoBuyButton.setText(R.string.video_subscribe_button);
                mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A request through the shared Api client. Its outcome is only logged on
                        // failure, so the user stays on this screen with no message if the channel
                        // cannot be loaded.
                        Api.getInstance(getActivity()).getChannel(mSelectedVideo.getChannelId(),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            int statusCode = response.getInt("status");
                                            // As with the activity's loaders, success is judged by
                                            // the status field in the JSON body.
                                            if (statusCode == 200) {
                                                JSONObject channelJson = response.getJSONObject("channel");
                                                String channelName = channelJson.getString("name");

                                                Intent intent = new Intent(getActivity(), ChoosePackageActivity.class);
                                                intent.putExtra("selected_channel_id", mSelectedVideo.getChannelId());
                                                intent.putExtra("selected_channel_name", channelName);
                                                intent.putExtra("selected_video_id", mSelectedVideo.getId());

                                                startActivity(intent);
                                            } else {
                                                // Starts with the default communication text and
                                                // uses the server's reason when one is present and
                                                // readable.
                                                String failureReason = getResources().getText(R.string.communication_error_details).toString();
                                                if (response.has("reason")) {
                                                    try {
                                                        failureReason = response.getString("reason");
                                                    } catch (JSONException e) {
                                                        //Use the default error message.
                                                    }
                                                }
                                                // The status code and reason go only to the log;
                                                // nothing is shown on screen.
                                                String errorMessage = "Failed to load channel details from API: received HTTP response code " +
                                                        String.valueOf(statusCode) + " - " + failureReason;
                                                Log.e(TAG, errorMessage);
                                            }
                                        } catch (JSONException e) {
                                            String errorMessage = "Failed to load channel details from API: " + e.toString();
                                            Log.e(TAG, errorMessage);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A transport failure is logged with the Volley error's
                                        // string form.
                                        String errorMessage = "Network error: " + error.toString();
                                        Log.e(TAG, errorMessage);
                                    }
                                }
                        );
                    }
                });

                // The buy button is shown and focused, so it is the control that reacts first on
                // this screen.
                mVideoBuyButton.setVisibility(View.VISIBLE);
                mVideoBuyButton.requestFocus();

                String offersAddress = "https://live.example".replace("http://", "") + "/offers";
                // The subscribe instructions are filled with the offers address and rendered as
                // HTML.
                String formattedInstructions = String.format(getString(R.string.video_subscribe_instructions),
                        offersAddress);
                mVideoBuyInstructions.setText(Html.fromHtml(formattedInstructions));
                mVideoBuyInstructions.setVisibility(View.VISIBLE);
            // Check if a pay-per-view video can be purchased and show purchase controls:
            } else if (mSelectedVideo.isPpv() && !mSelectedVideo.hasTicket()) {
                // PPV without a ticket: the watch button is hidden and the buy button shows the
                // price from loadVideoDetails.
                mVideoWatchButton.setVisibility(View.GONE);

                // The price string is passed as a format argument to the button label resource.
                mVideoBuyButton.setText(getString(R.string.video_buy_button, mSelectedVideo.getPrice()));
                mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the purchase URL read in loadVideoDetails with whatever app
                            // handles a view intent for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectedVideo.getPurchaseUrl()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the URL; a long toast reports it and the screen
                            // stays as it is.
                            Toast.makeText(getActivity(), R.string.no_application_can_handle_this_request,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                mVideoBuyButton.setVisibility(View.VISIBLE);
                mVideoBuyButton.requestFocus();

                // The external URL read in loadVideoDetails, shown in the purchase instructions.
                String videoUrl = video.getExternalUrl();

                // The format receives the app name first and the video's external URL second.
                String formattedInstructions = String.format(getResources().getString(R.string.video_buy_instructions),
                        getResources().getString(R.string.app_name), videoUrl);
                mVideoBuyInstructions.setText(Html.fromHtml(formattedInstructions));
                mVideoBuyInstructions.setVisibility(View.VISIBLE);
            // Use usual functionality for the "watch" button:
            } else {
                // Reached when the video is playable under the rules in loadVideoDetails, which
                // also set its HLS URL in that case. The whole Video object is passed to playback
                // as an extra.
                mVideoWatchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        intent.putExtra("video", mSelectedVideo);
                        startActivity(intent);
                    }
                });
                mVideoWatchButton.setVisibility(View.VISIBLE);
                mVideoWatchButton.requestFocus();
                // Hides both purchase controls, so only the watch button remains and it has focus.
                mVideoBuyButton.setVisibility(View.GONE);
                mVideoBuyInstructions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paged grid of latest episodes. It pages through the latest-episodes request, and its tiles
     * pass the latest flag so the new instance shows the same list.
     */
    public static class LatestEpisodesFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        private List<Video> mVideos = new ArrayList<>();

        public static LatestEpisodesFragment newInstance() {
            return new LatestEpisodesFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // The total comes from the pager of the first latest-episodes page, loaded with offset
            // 0 in onCreate.
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.latest_episodes);

            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos)));

            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), position, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // With no category, network or search extra, the latest flag
                                    // decides the mode of the new instance.
                                    intent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);

            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore() {

                    // No request once the loaded count reaches the first page's total, which stops
                    // paging at the end of the list.
                    if (mVideos.size() >= mTotalVideos) {
                        return;
                    }

                    // The next page starts at the current list size, 20 at a time, and is appended
                    // to the shared list and to the adapter.
                    mVideoDetailsActivity.loadLatestEpisodes(mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            for (final Video video : videos) {
                                mVideos.add(video);
                                adapter.addVideo(video, onFocusChangeListener,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                                intent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
                                                startActivity(intent);
                                                mVideoDetailsActivity.overridePendingTransition(0, 0);
                                            }
                                        });
                            }
                        }
                    });
                }
            });

            return view;
        }
    }

    /**
     * Unpaged grid of popular episodes, counted by list size. Its tiles pass the popular-episodes
     * flag back to the new instance.
     */
    public static class PopularEpisodesFragment extends Fragment {
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();

        public static PopularEpisodesFragment newInstance() {
            return new PopularEpisodesFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // The list was filled directly by loadPopularEpisodes; no total exists in this mode.
            mVideos = mVideoDetailsActivity.getVideos();

            // Populate the adapter with the videos provided:
            final boolean isVideoListFilled = mVideos != null && mVideos.size() > 0;

            TextView title = (TextView) view.findViewById(R.id.header_title);
            title.setText(R.string.popular_episodes);

            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            headerCounter.setText(Html.fromHtml(String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size())));

            final String formattedCounter = String.format(
                    getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());

            // Define listener hooks for every video element:
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(formattedCounter));
                    } else {
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        String format = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), position, mVideos.size());
                        headerCounter.setText(Html.fromHtml(format));
                    }
                }
            };

            if (isVideoListFilled) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // The popular-episodes flag is checked last in onCreate, so it
                                    // takes effect because no other mode extra is set here.
                                    intent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_EPISODES, true);
                                    startActivity(intent);
                                    mVideoDetailsActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Set up the GridLayoutManager, SpaceItemDecorator and adapter for the RecyclerView:
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);

            int spaceInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixels));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            return view;
        }
    }

    // Displays a loading message and hides the logo and tagline:
    private void showLoadingFragment(String message) {
        // The message given to newInstance matters only on first use; the setter below updates it
        // on every call.
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }

        // Applied on each call, so an instance that is already showing takes each new loading
        // message in turn during the chain.
        mLoadingFragment.setMessage(message);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);

        // Commits a replace only if the fragment is not already attached, so repeated calls during
        // one chain reuse the same instance.
        if (!mLoadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.container, mLoadingFragment).commitAllowingStateLoss();
        }
    }

    // Displays a loading message and hides the logo and tagline:
    private void showLoadingFragment(int messageResourceId) {
        // Resolves the string resource and delegates, so both overloads share one code path.
        String message = getString(messageResourceId);
        showLoadingFragment(message);
    }

    // Hides the loading fragment:
    private void hideLoadingFragment() {
        // Removes the fragment only if it was ever created and is attached. Otherwise it does
        // nothing.
        if (mLoadingFragment != null && mLoadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(mLoadingFragment).commitAllowingStateLoss();
        }
    }

    // Displays an error fragment with the given title and message:
    public void showErrorFragment(String errorTitle, CharSequence errorMessage) {
        // Show a fullscreen error message:
        ErrorFragment errorFragment = ErrorFragment.newInstance(errorTitle, errorMessage);
        // Replaces whatever is in the main container, whether a loading fragment or a grid, while
        // the details container is left as it is.
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.container, errorFragment).commitAllowingStateLoss();
        // Runs the commit right away so the error fragment is attached before its button action is
        // set on the next line.
        manager.executePendingTransactions();

        // Set the default action of the error fragment's button:
        errorFragment.setButtonDefaultAction();
    }
}
