/*
 * Shows one network category: it reads a category id from the intent, or forwards to
 * NetworksActivity when none is given. A valid id starts a chain of three requests: the category's
 * parents for the breadcrumb title, then its subcategories, then the first page of its videos.
 * Only when the last one succeeds is the container replaced by NetworkListingFragment, which reads
 * the activity's lists through the getters and builds a four-column grid. The fragment appends
 * later video pages to the same mVideos list the activity returned, fetching them through
 * loadSpecificNetworkVideos. A failed or malformed response at any step shows an error fragment
 * instead of the grid.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
 * The three lists are filled by request callbacks and read by the fragment. They are only appended
 * to here, so each call of loadSpecificNetwork adds to whatever earlier calls left in them.
 */
public class NetworkListingActivity extends VideoLibraryTabsActivity {

    private static final String TAG = NetworkListingActivity.class.getName();
    /**
     * Intent extra key for the category to show; a missing extra reads as 0, which means no
     * category.
     */
    public static final String EXTRA_CATEGORY_ID = "category_id";
    private Api mApi;
    /**
     * Set from the response's pager total, and only when a video page starting at index 0 arrives.
     */
    private int mTotalVideos = 0;
    private List<VideoCategory> mNetworks = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Parent chain in server order. Index 0 is treated as the network itself, which
     * getBreadcrumbsTitle leaves to the prefix.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();

    int mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any request and before onDestroy cancels by tag.
        mApi = Api.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // 0 is the default, so a missing extra and an explicit 0 are handled the same way.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        if(mCategoryId == 0) {
            // Category ID not passed in to this activity, start up the
            // main networks listings activity.
            Intent networksIntent = new Intent(this, NetworksActivity.class);
            startActivity(networksIntent);
            // Without finish the back stack would keep this activity, which has nothing loaded.
            finish();
        }
        else {
            // show proper tab
            mTabNetworks.setVisibility(View.VISIBLE);
            mTabNetworks.setSelected(true);

            // Plain tab name until the breadcrumbs arrive, when the request callback replaces it
            // with the full path.
            setBreadcrumbsTitle(getString(R.string.tab_networks));

            loadSpecificNetwork(mCategoryId);
        }
    }

    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from video details, so History always holds the
        // category currently on screen.
        History.getInstance(this).setHistoryVideoLibrarySpecificNetwork(mCategoryId);

        // override transition coming back to this screen
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending requests are dropped so their callbacks never commit fragments on a destroyed
        // activity.
        mApi.cancelAll("Api:getVideoCategoryParents");
        // These tags match the ones cancelled before each request, so every request this activity
        // can have in flight is dropped.
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
    }

    public List<VideoCategory> getNetworks() {
        // Returns the live list, not a copy; the fragment keeps this reference.
        return mNetworks;
    }

    public List<Video> getVideos() {
        // Returns the live list, and the fragment appends more pages to it through this reference.
        return mVideos;
    }

    public List<VideoCategory> getBreadcrumbs() {
        return mBreadcrumbs;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * Step one of the chain. It shows a loading fragment, replaces any pending parents request,
     * appends the parents to mBreadcrumbs, refreshes the title and then moves on to the
     * subcategories. A non-200 status in the body, a missing key or a transport error stops the
     * chain and shows an error fragment.
     */
    public void loadSpecificNetwork(int categoryId) {
        showLoadingFragment(R.string.loading_network_details);

        // cancel any previous video requests
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success is judged by the "status" field in the JSON body, not by the HTTP
                    // code. A body without it throws JSONException and takes the JSON error path.
                    int status = response.getInt("status");
                    if(status == 200) { // success
                        // load response into data structures for display
                        JSONArray results = response.getJSONArray("categories");
                        for(int i = 0; i < results.length(); i++) {
                            JSONObject categoryObject = results.getJSONObject(i);
                            int id = categoryObject.getInt("id");
                            String name = categoryObject.getString("name");
                            VideoCategory category = new VideoCategory(id, name);
                            // Appended, not replaced, so the breadcrumbs from this one response
                            // make up the whole path only on a first load.
                            mBreadcrumbs.add(category);
                        }
                        // this will update the list of breadcrumbs shown in the title area
                        setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_networks)));

                        // The next request is made only on success, so an error fragment is never
                        // followed by more loading.
                        loadSpecificNetworkItems(categoryId);
                    }
                    else { // error
                        // getString also returns numeric values as text, so status 404 with title
                        // T produces "404. T". A missing title or reason throws and falls through
                        // to the JSON error path.
                        String errorTitle = response.getString("status") + ". " + response.getString("title");
                        String errorDetails = response.getString("reason");
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
                catch(JSONException e) {
                    // Some exceptions have a null or empty message, so toString is logged in that
                    // case to keep the log line useful.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String errorTitle = getResources().getString(R.string.json_error_title);
                    String errorDetails = getResources().getString(R.string.json_error_message);
                    showErrorFragment(errorTitle, errorDetails);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports timeouts, lost connections and HTTP error codes here, and each
                // gets the same communication error screen.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String errorTitle = getResources().getString(R.string.communication_error_title);
                String errorDetails = getResources().getString(R.string.communication_error_details);
                showErrorFragment(errorTitle, errorDetails);
            }
        });
    }

    /**
     * Step two: fetches the subcategories into mNetworks, then requests a first page of videos
     * sized to fill out the grid, and only after that page arrives commits the listing fragment.
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        // cancel any previous requests
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 200) { // success
                        // load response into data structures for display
                        JSONArray results = response.getJSONArray("categories");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject categoryObject = results.getJSONObject(i);
                            int id = categoryObject.getInt("id");
                            String name = categoryObject.getString("name");
                            VideoCategory category = new VideoCategory(id, name);

                            // The counts and the image are optional; when a key is absent the
                            // VideoCategory keeps its own default.
                            if (categoryObject.has("videos")) {
                                category.setVideoCount(categoryObject.getInt("videos"));
                            }
                            if (categoryObject.has("categories")) {
                                category.setCategoryCount(categoryObject.getInt("categories"));
                            }
                            if (categoryObject.has("img")) {
                                // If "img" exists but has no "medium" key, the exception aborts
                                // the whole response, not just this category.
                                JSONObject image = categoryObject.getJSONObject("img");
                                category.setImageUrl(image.getString("medium"));
                            }
                            mNetworks.add(category);
                        }

                        showLoadingFragment(R.string.loading_videos_list);
                        // The page size makes networks plus videos fill whole rows of 20 cells: 5
                        // networks request 15 videos (5 + 15 = 20), 23 networks request 17 (23 +
                        // 17 = 40), and 20 networks request 20, because 20 % 20 is 0.
                        loadSpecificNetworkVideos(categoryId, 0,  20 - (mNetworks.size() % 20), new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videosReturned) {
                                for(Video video : videosReturned) {
                                    // Fills the activity's list, which the fragment reads when it
                                    // builds its view.
                                    mVideos.add(video);
                                }
                                // show video library content fragment
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.container, NetworkListingFragment.newInstance(categoryId));
                                // The response can arrive after onSaveInstanceState; a plain
                                // commit would throw then, while this one runs and may lose the
                                // transaction on restore.
                                ft.commitAllowingStateLoss();
                            }
                        });
                    } else { // error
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
        });
    }

    /**
     * Shared by the first load and the fragment's onLoadMore. It cancels any pending video
     * request, so only the newest request's listener can run, and the listener is called only on
     * success. Errors replace the screen with an error fragment, even during paging.
     */
    public void loadSpecificNetworkVideos(int categoryId, final int startIndex,
                                          final int items, final OnLoadedVideosListener onLoadedListener) {
        // cancel any previous video requests
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, startIndex, items, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if(status == 200) { // success
                        List<Video> videosReturned = new ArrayList<>();

                        JSONArray results = response.getJSONArray("videos");
                        for(int i = 0; i < results.length(); i++) {
                            try {
                                // A malformed video is logged and skipped, so the list passed to
                                // the listener can be shorter than items.
                                Video video = ApiHelper.getVideoFromJson(results.getJSONObject(i));
                                videosReturned.add(video);
                            }
                            catch(JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }
                        // Only the first page sets the total, so later pages never overwrite it.
                        if(startIndex == 0) {
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }
                        onLoadedListener.onLoaded(videosReturned);
                    }
                    else { // error
                        String errorTitle = response.getString("status") + ". " + response.getString("title");
                        String errorDetails = response.getString("reason");
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
                catch(JSONException e) {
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
        });
    }

    /**
     * Builds "prefix / name / name" from the breadcrumbs after index 0. For example, prefix
     * "Networks" with breadcrumbs A, B, C gives "Networks / B / C"; with zero or one breadcrumb
     * the result is the prefix alone.
     */
    public String getBreadcrumbsTitle(String prefix) {
        StringBuilder titleText = new StringBuilder();
        titleText.append(prefix);
        if(mBreadcrumbs.size() > 0) {
            // start at 1 because 0 (actual network listing) is part of the prefix
            // and should not be part of the breadcrumbs titles.
            for (int i = 1; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);
                String next = " / " + category.getName();
                titleText.append(next);
            }
        }
        return titleText.toString();
    }

    /**
     * Grid of the activity's subcategories followed by its videos, with a header counter that
     * follows focus and pages in more videos as the user scrolls.
     */
    public static class NetworkListingFragment extends Fragment {
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";
        private NetworkListingActivity mNetworkListingActivity;
        private int mSelectedCategoryId;
        private List<VideoCategory> mCategories;
        private List<Video> mVideos;
        private int mTotalVideos = 0;
        /**
         * The id goes into the arguments so it survives the fragment being re-created by the
         * framework.
         */
        public static NetworkListingFragment newInstance(int selectedCategory) {
            NetworkListingFragment fragment = new NetworkListingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategory);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The fragment needs this activity's getters and loadSpecificNetworkVideos, so any
                // other host fails at attach with a clear message.
                mNetworkListingActivity = (NetworkListingActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must be a subclass of NetworkListingActivity");
            }
        }

        // onAttach(Context) not called on pre-API 23
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // Same cast as the Activity overload; on devices where both run, the second one
                // only sets the same reference again.
                mNetworkListingActivity = (NetworkListingActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must be a subclass of NetworkListingActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the id stays 0, and clicks and paging then pass 0 as the network.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // access videos and categories sent to the activity
            mCategories = mNetworkListingActivity.getNetworks();
            mVideos = mNetworkListingActivity.getVideos();
            mTotalVideos = mNetworkListingActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview_video_library);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity)getActivity());

            // determine what kinds of items we will show in this adapter
            final boolean hasCategories = (mCategories != null && mCategories.size() > 0);
            final boolean hasVideos = (mVideos != null && mVideos.size() > 0);

            TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);

            // Counts the server's video total rather than the loaded videos. For example, 12
            // networks with a pager total of 57 give 69, even if only 8 videos are loaded so far.
            int totalCount = mTotalVideos + (hasCategories == true ? mCategories.size() : 0);
            // if we only have networks in the sub list
            int pluralsRes = R.plurals.grid_items_count;
            if(hasCategories == true && hasVideos == false){
                pluralsRes = R.plurals.grid_networks_count;
            }
            else if(hasCategories == false){
                pluralsRes = R.plurals.grid_video_count;
            }

            // When there is nothing to show, both header views keep their layout text.
            if(hasCategories || hasVideos) {
                // if there are items to show, set count header text
                List<VideoCategory> breadcrumbs = mNetworkListingActivity.getBreadcrumbs();
                if(breadcrumbs.size() > 0) {
                    // Titles the header with the deepest breadcrumb, which is the category being
                    // listed.
                    headerTitle.setText("All " + breadcrumbs.get(breadcrumbs.size() - 1).getName());
                }
                // this version formats the bold part of the text
                String headerText = String.format(getResources().getQuantityString(pluralsRes, totalCount), totalCount);
                headerCounter.setText(Html.fromHtml(headerText));
            }

            // text to show in header when an item loses focus
            final String totalText = String.format(getResources().getQuantityString(pluralsRes, totalCount), totalCount);

            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus == false){
                        // lost focus
                        headerCounter.setText(Html.fromHtml(totalText));
                    }
                    else {
                        // got focus
                        int position = recyclerView.getChildAdapterPosition(v) + 1;
                        int pluralsRes = R.plurals.current_grid_items_count;
                        // if we only have networks in the sub list
                        if(hasCategories == true && hasVideos == false){
                            pluralsRes = R.plurals.current_grid_networks_count;
                        }
                        else if(hasCategories == false){
                            pluralsRes = R.plurals.current_grid_video_count;
                        }
                        // The quantity is chosen from the total, while the string receives two
                        // arguments: the position and the total.
                        String headerText = String.format(getResources().getQuantityString(pluralsRes, totalCount), position, totalCount);
                        headerCounter.setText(Html.fromHtml(headerText));
                    }
                }
            };

            if(hasCategories) {
                for (final VideoCategory category : mCategories) {
                    // Networks are added before any video, and every cell shares one focus
                    // listener.
                    adapter.addNetwork(category, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // start new activity with specific network id.
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra(EXTRA_CATEGORY_ID, category.getId());
                            startActivity(intent);

                            // Override transition when moving from one network to another network.
                            mNetworkListingActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            if(hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // show details of the selected video
                            Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                            intent.putExtra("video_id", video.getId());
                            // The video screen also receives the network id this fragment lists,
                            // which is 0 if no arguments were set.
                            intent.putExtra("network_id", mSelectedCategoryId);
                            mNetworkListingActivity.startActivity(intent);
                            // override transitions since we're moving to video details
                            mNetworkListingActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Four columns, so the 20-cell first load fills five full rows.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);

            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources()
                    .getDimension(R.dimen.video_library_grid_spacing)));
            // The recycler's size does not depend on its adapter contents, so adding items does
            // not trigger a full relayout.
            recyclerView.setHasFixedSize(true); // relevant optimization
            recyclerView.setAdapter(adapter);
            // Gives initial focus to the first cell after the first layout; no view holder exists
            // when the adapter is empty.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // after recycler view is laid out, set initial focus to the first item
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (viewHolder != null) {
                        viewHolder.itemView.requestFocus();
                    }
                    // Removing the listener after the first call stops later layouts, such as
                    // after a page load, from pulling focus back to the first cell.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // listen for when the current page is near the bottom of the RecyclerView so we can start loading some more items.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {

                @Override
                public void onLoadMore() {
                    // The next page starts right after the videos already held. If the first page
                    // loaded 15, this requests 20 starting at index 15.
                    int nextStartVideo = mVideos.size();
                    int nextItems = 20;
                    // This goes through the activity's method, so it cancels any video request
                    // still pending and only the newest page's listener runs.
                    mNetworkListingActivity.loadSpecificNetworkVideos(mSelectedCategoryId, nextStartVideo, nextItems, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videosReturned) {
                            // The check runs after the page has arrived and uses the count before
                            // appending. With 35 held and a total of 35, the returned videos are
                            // dropped.
                            if(mVideos.size() >= mTotalVideos) {
                                // already have all videos, shouldn't need to load more data
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                                return;
                            }
                            Log.e(TAG, "onLoadMore was called, loading 20 more items");
                            for (final Video video : videosReturned) {
                                // Appending to the shared list moves the start index of the next
                                // onLoadMore past these videos.
                                mVideos.add(video);
                                // Each new cell gets the same focus listener and an identical
                                // click handler to the first-load cells.
                                adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // show details of the selected video
                                        Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                                        intent.putExtra("video_id", video.getId());
                                        intent.putExtra("network_id", mSelectedCategoryId);
                                        mNetworkListingActivity.startActivity(intent);
                                        // override transitions since we're moving to video details
                                        mNetworkListingActivity.overridePendingTransition(0, 0);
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

}
