/*
 * Shows one video category as a grid of its subcategories followed by its videos, using the
 * category id passed in the launching intent. Without an id it opens the top-level category screen
 * and finishes. Otherwise it runs a chain of three requests, each started only from the success
 * callback of the one before: parent categories for the breadcrumb title, then the subcategories,
 * then the first page of videos. Only after that chain completes does it swap the loading fragment
 * for CategoryListingFragment. The fragment shares the activity's lists through getters and
 * appends further pages of videos to them as the user scrolls.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded state for one category and drives the request chain. Each load method cancels
 * pending requests with its own tag before it sends a new one, so at most one request per step is
 * in flight.
 */
public class CategoryListingActivity extends VideoLibraryTabsActivity {

    private final static String TAG = CategoryListingActivity.class.getName();

    /**
     * Intent extra key for the category to show. A missing extra reads as 0, which onCreate treats
     * as "no category" and redirects to the top-level screen.
     */
    public final static String EXTRA_CATEGORY_ID = "category_id";
    /**
     * Read once in onCreate and written to History on every resume, so the most recently shown
     * category is the one recorded.
     */
    int mCategoryId;

    /**
     * Assigned in onCreate before the id check, so onDestroy's cancelAll calls have an instance
     * even when the activity finishes straight away.
     */
    private Api mApi;

    /**
     * Count of all videos in the category, independently of how many are loaded into the activity.
     * It is set on the first call to loadSpecificCategoryVideos (offset 0).
     */
    private int mTotalVideos = 0;

    /**
     * List of all subcategories of current category
     */
    private List<VideoCategory> mCategories = new ArrayList<>();
    /**
     * List of all videos in the current category
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Parent categories of the current category, shown as breadcrumbs.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // 0 is both the default for a missing extra and the value that triggers the redirect
        // below.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        if (mCategoryId == 0) {
            Intent topLevelCategoriesIntent = new Intent(this, TopLevelCategoriesActivity.class);
            startActivity(topLevelCategoriesIntent);
            // Finishing here means no request is started for id 0, and onDestroy still runs its
            // cancels harmlessly.
            finish();
        } else {
            // Until the parents request returns, the title is just the tab name; it is rebuilt
            // with breadcrumbs in loadSpecificCategory's success callback.
            mTabCategories.setSelected(true);
            setBreadcrumbsTitle(getString(R.string.tab_categories));
            // The loading fragment is replaced at each step of the chain with a more specific
            // message, and finally by the listing or an error fragment.
            showLoadingFragment(R.string.loading_category_details);
            loadSpecificCategory(mCategoryId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back from a subcategory or a video
        // records this category again.
        History.getInstance(this).setHistoryVideoLibrarySpecificCategory(mCategoryId);

        // Zero resource ids disable the enter and exit animations, matching the
        // overridePendingTransition(0, 0) calls made wherever this code starts other screens.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling by tag drops responses that would otherwise arrive after the activity is
        // gone. A screen the user only left keeps loading, so its content is there on return.
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list, not a copy. The fragment keeps this reference, so videos it appends
     * are also seen by the activity.
     */
    public List<VideoCategory> getCategories() { return mCategories; }

    public List<Video> getVideos() { return mVideos; }

    public List<VideoCategory> getBreadcrumbs() { return mBreadcrumbs; }

    /**
     * Stays 0 until the offset-0 video page has been parsed; the fragment reads it only after
     * that, because the fragment is created inside that page's listener.
     */
    public int getTotalVideos() { return mTotalVideos; }

    /**
     * The main entry point for the populate sequence. It loads the parent categories of the
     * current category, and continues populate sequence.
     * @param categoryId The category to populate
     */
    public void loadSpecificCategory(final int categoryId) {
        // A newer parents request for this activity replaces any older one, so the chain is never
        // started twice by overlapping responses.
        mApi.cancelAll("Api:getVideoCategoryParents");

        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The status is a field of the JSON body, separate from the HTTP
                            // result. Only 200 continues the chain; any other value ends it with
                            // an error fragment built from the body's status, title and reason.
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONArray categories = response.getJSONArray("categories");

                                // Breadcrumbs are appended in array order; getBreadcrumbsTitle
                                // joins them in that order and the fragment uses the last entry's
                                // name in its header.
                                for (int i=0; i<categories.length(); i++) {
                                    JSONObject object = categories.getJSONObject(i);

                                    final int grandParentCategoryId = object.getInt("id");

                                    final String title = object.getString("name");
                                    VideoCategory videoCategory = new VideoCategory(
                                            grandParentCategoryId,
                                            title
                                    );
                                    mBreadcrumbs.add(videoCategory);
                                }

                                // Built only after every entry is added, so the title is set once
                                // with the full path.
                                setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_categories)));

                                showLoadingFragment(R.string.loading_subcategories);
                                // The next step of the chain is started only here, after a
                                // successful parents response.
                                loadSpecificCategoryItems(categoryId);
                            }
                            else {
                                // getString turns the numeric status into text, so a status of 404
                                // with title "Not Found" yields "404. Not Found".
                                String errorTitle = response.getString("status") + ". " + response.getString("title");
                                String errorDetails = response.getString("reason");
                                showErrorFragment(errorTitle, errorDetails);
                            }
                        } catch (JSONException e) {
                            // TextUtils.isEmpty covers both a null and an empty message; either
                            // way the exception's toString is logged instead.
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorDetails = getResources().getString(R.string.json_error_message);
                            showErrorFragment(errorTitle, errorDetails);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        // Reached for transport-level failures reported by Volley, as opposed to a
                        // non-200 status in a readable body, which is handled in onResponse.
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorDetails = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
        );
    }

    /**
     * Load the items for the specific category being loaded right now. It loads the
     * subcategories, then the first page of videos, and continues populate sequence.
     * @param categoryId The category to populate with subcategories and videos
     */
    private void loadSpecificCategoryItems(final int categoryId) {
        mApi.cancelAll("Api:getItemsPerCategory");

        // Only the "categories" array of this response is read; videos come from the separate
        // getVideosPerCategory call below.
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONArray categories = response.getJSONArray("categories");

                                for (int i=0; i<categories.length(); i++) {
                                    JSONObject object = categories.getJSONObject(i);

                                    final int id = object.getInt("id");

                                    final String title = object.getString("name");
                                    VideoCategory videoCategory = new VideoCategory(
                                            id,
                                            title
                                    );

                                    // The counts and the image are optional per entry; when a key
                                    // is missing, the VideoCategory keeps whatever its constructor
                                    // set.
                                    if (object.has("videos")) {
                                        videoCategory.setVideoCount(object.getInt("videos"));
                                    }

                                    if (object.has("categories")) {
                                        videoCategory.setCategoryCount(object.getInt("categories"));
                                    }

                                    if (object.has("img")) {
                                        JSONObject imageObject = object.getJSONObject("img");
                                        // Of the image object, only the "medium" URL is kept.
                                        videoCategory.setImageUrl(imageObject.getString("medium"));
                                    }

                                    mCategories.add(videoCategory);
                                }

                                showLoadingFragment(R.string.loading_videos_list);
                                // The limit tops the first screen up to a multiple of 20 items.
                                // For example, 7 subcategories give 20 - 7 = 13 videos (20 items
                                // in all), 25 give 20 - 5 = 15 (40 in all), and 20 give 20 - 0 =
                                // 20. So the limit is always between 1 and 20.
                                loadSpecificCategoryVideos(categoryId, 0, 20 - mCategories.size() % 20, new OnLoadedVideosListener() {
                                    @Override
                                    public void onLoaded(List<Video> loadedVideos) {
                                        // The first page is added to the activity's list before
                                        // the fragment exists; the fragment picks the list up in
                                        // onCreateView.
                                        for (Video v : loadedVideos) {
                                            mVideos.add(v);
                                        }

                                        /* Show the list of populated content */
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        // The listing fragment is created only after both
                                        // subcategories and the first video page have arrived,
                                        // replacing the loading fragment in the same container.
                                        fragmentTransaction.replace(R.id.container, CategoryListingFragment.newInstance(categoryId));
                                        // The response can arrive after the activity has saved its
                                        // state, where a plain commit() throws
                                        // IllegalStateException; this variant commits anyway at
                                        // the cost of that transaction not being saved.
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                });
                            }
                            else {
                                String errorTitle = response.getString("status") + ". " + response.getString("title");
                                String errorDetails = response.getString("reason");
                                showErrorFragment(errorTitle, errorDetails);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorDetails = getResources().getString(R.string.json_error_message);
                            showErrorFragment(errorTitle, errorDetails);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorDetails = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
        );
    }

    /**
     * Load videos of a category, starting from a specific offset. Called from the activity for
     * the first page and from the fragment for further pages.
     * @param categoryId to populate videos to
     * @param offset used to request a new chunk of data, starting from this offset
     * @param limit Request up to this many videos through the API call
     * @param listener called when new videos have been loaded
     */
    public void loadSpecificCategoryVideos(
            int categoryId,
            final int offset,
            int limit,
            final OnLoadedVideosListener listener) {
        // Shared by the first-page load and the fragment's onLoadMore. A newer call cancels the
        // older request, and Volley does not deliver a cancelled request's response, so its
        // listener never runs.
        mApi.cancelAll("Api:getVideosPerCategory");

        mApi.getVideosPerCategory(categoryId, offset, limit, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                List<Video> videos = new ArrayList<>();
                                JSONArray jsonVideos = response.getJSONArray("videos");

                                for (int i=0; i<jsonVideos.length(); i++) {
                                    try {
                                        // A video entry that fails to parse is logged and skipped;
                                        // the rest of the page is still passed to the listener.
                                        videos.add(ApiHelper.getVideoFromJson(jsonVideos.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                /* The total video count is only read from the first page. */
                                if (offset == 0) {
                                    // Only the first page sets the total, so later pages never
                                    // overwrite it. If "pager" is missing on that page, the
                                    // JSONException goes to the outer catch and an error fragment
                                    // is shown even though the videos parsed.
                                    CategoryListingActivity.this.mTotalVideos =
                                            response.getJSONObject("pager").getInt("total");
                                }

                                // The listener receives only this page, not the accumulated list;
                                // callers append it themselves.
                                listener.onLoaded(videos);
                            }
                            else {
                                String errorTitle = response.getString("status") + ". " + response.getString("title");
                                String errorDetails = response.getString("reason");
                                showErrorFragment(errorTitle, errorDetails);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorDetails = getResources().getString(R.string.json_error_message);
                            showErrorFragment(errorTitle, errorDetails);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorDetails = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
        );
    }

    /**
     * Joins the tab title and each breadcrumb name with " / ". For example, "Categories" with
     * breadcrumbs A then B gives "Categories / A / B"; with no breadcrumbs the tab title is
     * returned unchanged.
     */
    public String getBreadcrumbsTitle(String tabsTitle) {
        StringBuilder sb = new StringBuilder();
        sb.append(tabsTitle);

        if (mBreadcrumbs.size() > 0) {
            for (int i=0; i<mBreadcrumbs.size(); i++) {
                VideoCategory videoCategory = mBreadcrumbs.get(i);
                sb.append(" / ").append(videoCategory.getName());
            }
        }

        return sb.toString();
    }

    /**
     * Contains the list of subcategories and videos at the current level.
     */
    public static class CategoryListingFragment extends Fragment {

        /**
         * Contains the id of the category, corresponding to the showing list.
         * This needs to never change, once instantiated, even when new videos are loaded
         * (load additional pages).
         */
        private final static String ARG_SELECTED_CATEGORY_ID = "selected_category_id";
        /**
         * Loaded subcategories in the current level
         */
        private List<VideoCategory> mCategories;
        /**
         * Loaded videos in the current level. As more videos are loaded (load additional pages),
         * more videos are added to this list.
         */
        private List<Video> mVideos;
        /**
         * Count of all videos in a category, independently of how many are visible.
         * Compared with the size of mVideos to determine if all results have been loaded.
         * mTotalVideos is received from mCategoryListingActivity.
         */
        private int mTotalVideos = 0;
        /**
         * @see ARG_SELECTED_CATEGORY_ID
         */
        private int mSelectedCategoryId;

        /**
         * Set in onAttach and used to read the shared lists and to request further pages.
         */
        private CategoryListingActivity mCategoryListingActivity;

        /**
         * Returns a new instance of this fragment for the given category.
         */
        public static CategoryListingFragment newInstance(int selectedCategoryId) {
            // The category id travels in the arguments Bundle rather than a field, so it is
            // restored when the framework recreates the fragment.
            CategoryListingFragment fragment = new CategoryListingFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategoryId);
            fragment.setArguments(args);

            return fragment;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a CategoryListingActivity
            try {
                // Both onAttach overloads make the same cast into the same field; a host of
                // another type fails here with an exception naming the host.
                mCategoryListingActivity = (CategoryListingActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must be a subclass of CategoryListingActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host must be a CategoryListingActivity
            try {
                mCategoryListingActivity = (CategoryListingActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must be a subclass of CategoryListingActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the id stays 0.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        /**
         * Builds the grid of subcategories and videos with a header title and counter.
         * Scrolling down triggers loading another page of videos.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView
                    = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // These are the activity's own lists, so the fragment and activity see the same
            // contents; mTotalVideos, by contrast, is copied once here.
            mCategories = mCategoryListingActivity.getCategories();
            mVideos = mCategoryListingActivity.getVideos();
            mTotalVideos = mCategoryListingActivity.getTotalVideos();
            final RecyclerView recyclerView =
                    (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity)getActivity());

            // Both flags are fixed when the view is built; pages loaded later by scrolling do not
            // change them or the plural resources chosen from them.
            final boolean hasCategories = mCategories != null && mCategories.size() > 0;
            final boolean hasVideos = mVideos != null && mVideos.size() > 0;

            TextView headerTitleTextView = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounterTextView = (TextView) rootView.findViewById(R.id.header_counter);
            // For example, 7 subcategories and a video total of 50 give a count of 57; with no
            // subcategories the count is just the video total.
            final int count = hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos;
            int pluralsRes;
            // Three cases pick the wording: only subcategories, no subcategories (videos or
            // nothing), or both.
            if(hasCategories && !hasVideos) {
                pluralsRes = R.plurals.grid_subcategory_count;
            } else if (!hasCategories) {
                pluralsRes = R.plurals.grid_video_count;
            } else {
                pluralsRes = R.plurals.grid_items_count;
            }
            if (hasCategories || hasVideos) {
                List<VideoCategory> breadcrumbs = mCategoryListingActivity.getBreadcrumbs();
                // The header title is set only when breadcrumbs exist, using the last entry's
                // name; otherwise it keeps the layout's text.
                if (breadcrumbs.size() > 0) {
                    String categoryName = breadcrumbs.get(breadcrumbs.size()-1).getName();
                    if(hasCategories && !hasVideos) {
                        headerTitleTextView.setText(getString(R.string.header_title_subcategories, categoryName));
                    } else if (!hasCategories) {
                        headerTitleTextView.setText(getString(R.string.header_title_videos, categoryName));
                    } else {
                        headerTitleTextView.setText(getString(R.string.header_title_items, categoryName));
                    }
                }
                // The formatted plural is parsed as HTML so any markup in the resource string is
                // rendered.
                headerCounterTextView.setText(Html.fromHtml(String.format(getResources().getQuantityString(pluralsRes, count), count)));
            }

            // Kept so the unfocused counter text can be restored whenever a grid item loses focus.
            final String countText = String.format(getResources().getQuantityString(pluralsRes, count), count);

            /* When a grid item is focused, update the header counter accordingly */
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounterTextView.setText(Html.fromHtml(countText));
                    }
                    else {
                        // Adapter positions start at 0, so the item at position 2 is shown as 3;
                        // the string is formatted with that position and the same count.
                        int position = recyclerView.getChildAdapterPosition(view)+1;
                        int current;
                        if(hasCategories && !hasVideos) {
                            current = R.plurals.current_grid_subcategory_count;
                        } else if (!hasCategories) {
                            current = R.plurals.current_grid_video_count;
                        } else {
                            current = R.plurals.current_grid_items_count;
                        }
                        String positionText = String.format(getResources().getQuantityString(current, count), position, count);
                        headerCounterTextView.setText(Html.fromHtml(positionText));
                    }
                }
            };

            // Subcategories are added before videos, so they take the first adapter positions and
            // the first-item focus lands on a subcategory when any exist.
            if (hasCategories) {
                for (final VideoCategory c : mCategories) {
                    adapter.addCategory(c, onFocusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening a subcategory starts a new instance of this activity, which
                            // runs its own request chain for that id.
                            Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                            intent.putExtra(EXTRA_CATEGORY_ID, c.getId());
                            startActivity(intent);
                            mCategoryListingActivity.overridePendingTransition(0,0);
                        }
                    });
                }
            }

            if (hasVideos) {
                for (final Video v : mVideos) {
                    adapter.addVideo(v, onFocusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mCategoryListingActivity, VideoDetailsActivity.class);
                            intent.putExtra("video_id", v.getId());
                            intent.putExtra("category_id", mSelectedCategoryId);
                            mCategoryListingActivity.startActivity(intent);
                            mCategoryListingActivity.overridePendingTransition(0,0);
                        }
                    });
                }
            }

            // Four columns; the first-screen limit in loadSpecificCategoryItems and the page size
            // in onLoadMore are both 20, a multiple of this.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),  4);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Runs once after the first layout to focus the first item, then removes itself so
            // later layouts, such as after pages are appended, don't move focus back to the top.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //Focus first item
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                    // The holder is null when no item is laid out at position 0, such as an empty
                    // adapter.
                    if (vh != null) {
                        vh.itemView.requestFocus();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Each time the scroll listener decides the end is near, it requests the next page
            // from the activity.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore() {
                    // The offset is the count of videos already in the shared list, so each page
                    // continues where the last one ended.
                    mCategoryListingActivity.loadSpecificCategoryVideos(
                            mSelectedCategoryId,
                            // Next offset is the number of videos already loaded
                            mVideos.size(),
                            // Page size
                            20,
                            new OnLoadedVideosListener() {
                                @Override
                                public void onLoaded(List<Video> loadedVideos) {
                                    // Compared before appending, using the total copied in
                                    // onCreateView. For example, with a total of 33 and 13 videos
                                    // from the first page, the next page brings the list to 33; a
                                    // further call then finds 33 >= 33 and discards its page.
                                    if (mVideos.size() >= mTotalVideos) {
                                        Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                                        return;
                                    }

                                    Log.e(TAG, "onLoadMore was called, loading 20 more items");
                                    for (final Video v : loadedVideos) {
                                        // This appends to the activity's list too, which raises
                                        // the offset used by the next onLoadMore.
                                        mVideos.add(v); // Appends list of videos

                                        /* Add more video cards dynamically, because the intent needs
                                         * to reference this video.
                                         * Do not reset the adapter, because then the Adapter.items
                                         * will include only the currently loaded videos, and not
                                         * categories, or previously loaded videos.
                                         */
                                        adapter.addVideo(v, onFocusChangeListener, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(mCategoryListingActivity, VideoDetailsActivity.class);
                                                intent.putExtra("video_id", v.getId());
                                                intent.putExtra("category_id", mSelectedCategoryId);
                                                mCategoryListingActivity.startActivity(intent);
                                                mCategoryListingActivity.overridePendingTransition(0, 0);
                                            }
                                        });
                                    }

                                }
                            });
                }
            });

            // With neither subcategories nor videos, the header and grid are hidden and the
            // empty-state text is shown instead.
            if (!hasCategories && !hasVideos) {
                LinearLayout header = (LinearLayout) rootView.findViewById(R.id.video_library_header);
                header.setVisibility(View.GONE);
                TextView textView = (TextView) rootView.findViewById(R.id.video_library_empty);
                textView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            return rootView;
        }
    }
}
