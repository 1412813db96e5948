/*
 * Builds the networks tab of the video library by chaining three requests: the networks root
 * category, then that root's sub networks, then the first page of the root's own videos. Only
 * after all three succeed does it swap the content for a NetworkFragment. The activity owns the
 * loaded networks, videos and video total, and the fragment reads them through the getters when it
 * builds its view, so they must be filled before the fragment is committed. The fragment shows
 * networks first and videos after in a four column grid, and asks for further pages of twenty
 * videos through loadSpecificCategoryVideos as the user scrolls. Any non 200 status, unparseable
 * JSON or transport failure replaces the content with an error fragment.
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

public class NetworksActivity extends VideoLibraryTabsActivity {
    private static final String TAG = NetworksActivity.class.getName();

    private Api mApi;
    /**
     * Total video count from the server's pager. Only a first-page (offset zero) response sets it,
     * and later pages leave it unchanged.
     */
    private int mTotalVideos = 0;
    /**
     * Sub networks of the root in server order, appended by loadSpecificNetworkItems and read by
     * reference by NetworkFragment.
     */
    private List<VideoCategory> mNetworks = new ArrayList<>();
    /**
     * Videos loaded so far. NetworkFragment receives this same list object from getVideos and
     * appends later pages to it, so its size doubles as the next page offset.
     */
    private List<Video> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());

        // Shows and highlights the networks tab among the library tabs held by the parent
        // activity.
        mTabNetworks.setVisibility(View.VISIBLE);
        mTabNetworks.setSelected(true);

        setBreadcrumbsTitle(getString(R.string.tab_networks));

        // Starts the load chain. The content area shows a loading fragment until the chain ends in
        // the grid or in an error fragment.
        loadNetworksRoot();
    }

    @Override
    protected void onResume() {
        super.onResume();

        History.getInstance(this).setHistoryVideoLibraryNetworks();
        // Passing zero for both animations turns off the enter and exit transition for this
        // screen.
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
        mApi.cancelAll("Api:getVideoNetworksRoot");
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
    }

    /**
     * Returns the live list rather than a copy, so the fragment shares every later addition.
     */
    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Stays 0 until a first-page video response has been parsed.
     */
    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * First step of the chain: fetches the root category and, when it carries an id, hands that id
     * to loadSpecificNetworkItems.
     */
    public void loadNetworksRoot() {
        showLoadingFragment(R.string.loading_networks);

        // Get the networks root category
        mApi.cancelAll("Api:getVideoNetworksRoot");
        // The tag is cancelled just before this call, so at most one root request is pending and
        // two quick calls cannot both advance the chain.
        mApi.getVideoNetworksRoot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // The status comes from the JSON body, not the HTTP layer. Anything other than
                    // 200 shows the body's own status, title and reason.
                    if(status == 200) {
                        // Successful, so let's get the category items (sub networks)
                        JSONObject root = response.getJSONObject("category");
                        // A root category without an id means there is no network root, so a
                        // dedicated message is shown instead of continuing.
                        if(root.has("id")) {
                            int rootId = root.getInt("id");
                            loadSpecificNetworkItems(rootId);
                        }
                        else {
                            String title = getString(R.string.no_network_root_title);
                            String message = getString(R.string.no_network_root_message);

                            showErrorFragment(title, message);
                        }
                    }
                    else {
                        // For example, status 404 with title Not Found gives the heading "404. Not
                        // Found".
                        String title = response.getString("status")+". "+response.getString("title");
                        String message = response.getString("reason");

                        showErrorFragment(title, message);
                    }
                } catch(JSONException ex) {
                    // Falls back to toString when the exception message is null or empty, so the
                    // log line is never blank.
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());

                    String title = NetworksActivity.this.getResources().getString(R.string.json_error_title);
                    String message = NetworksActivity.this.getResources().getString(R.string.json_error_message);

                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures such as timeouts or unreachable hosts arrive here rather than
                // in onResponse, and they get a generic communication error.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = NetworksActivity.this.getResources().getString(R.string.communication_error_title);
                String message = NetworksActivity.this.getResources().getString(R.string.communication_error_details);

                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Fetches one page of a category's videos and passes the parsed list to the listener. It does
     * not touch mVideos itself, so each caller decides where the page goes. On any error it shows
     * an error fragment and never calls the listener.
     */
    public void loadSpecificCategoryVideos(final int categoryId,
                                           final int offset,
                                           int limit,
                                           final OnLoadedVideosListener listener) {
        // The first page and every scroll page share this one tag, so a new page request replaces
        // any page request still pending.
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, offset, limit, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if(status == 200) {
                        /*
                         * Load the videos
                         */
                        List<Video> loadedVideos = new ArrayList<>();
                        JSONArray videoArray = response.getJSONArray("videos");

                        // Each item is parsed in its own try, so one malformed video is logged and
                        // skipped while the rest of the page still loads. A page can therefore
                        // hold fewer items than the limit asked for.
                        for (int v = 0; v < videoArray.length(); v++) {
                            try {
                                Video item = ApiHelper.getVideoFromJson(videoArray.getJSONObject(v));

                                loadedVideos.add(item);
                            } catch (JSONException ex) {
                                // Error, but let's keep going with the next one (just logging it)
                                Log.e(TAG, "Skipped loading video: " + ex.toString());
                            }
                        }

                        // Only the first page reads the pager total, so the count the grid was
                        // built with is not altered by later pages.
                        if(offset == 0) {
                            JSONObject pager = response.getJSONObject("pager");
                            mTotalVideos = pager.getInt("total");
                        }

                        // Called on success even when the page is empty.
                        listener.onLoaded(loadedVideos);
                    }
                    else {
                        String title = response.getString("status")+". "+response.getString("title");
                        String message = response.getString("reason");

                        showErrorFragment(title, message);
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());

                    String title = NetworksActivity.this.getResources().getString(R.string.json_error_title);
                    String message = NetworksActivity.this.getResources().getString(R.string.json_error_message);

                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = NetworksActivity.this.getResources().getString(R.string.communication_error_title);
                String message = NetworksActivity.this.getResources().getString(R.string.communication_error_details);

                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Second step: parses the root's sub networks into mNetworks, then requests the first page of
     * the root's own videos, and builds the grid only once that page arrives.
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);

        // Get a specific network item (category) and its sub items
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if(status == 200) {
                        /*
                         * Load the sub network items
                         */
                        JSONArray networkArray = response.getJSONArray("categories");

                        for (int n = 0; n < networkArray.length(); n++) {
                            JSONObject network = networkArray.getJSONObject(n);

                            int id = network.getInt("id");
                            String name = network.getString("name");

                            VideoCategory item = new VideoCategory(id, name);

                            // Counts and image are optional. Absent keys leave the VideoCategory's
                            // defaults in place, and only the medium image size is used.
                            if(network.has("videos")) item.setVideoCount(network.getInt("videos"));
                            if(network.has("categories")) item.setCategoryCount(network.getInt("categories"));

                            if(network.has("img")) {
                                JSONObject images = network.getJSONObject("img");
                                item.setImageUrl(images.getString("medium"));
                            }

                            // Appends to the shared list that NetworkFragment reads when it builds
                            // its view.
                            mNetworks.add(item);
                        }

                        // Loading videos
                        showLoadingFragment(R.string.loading_videos_list);

                        // Calculate how many videos we should load in the first call, based on the number of items seen. So, video list always starts on a new row
                        int limit = 20 - mNetworks.size() % 20;

                        // With 7 networks the limit is 20 - 7 = 13, so networks plus a full first
                        // page fill 20 cells, five complete rows of the four column grid. With 20
                        // or 40 networks the limit is a full 20.
                        loadSpecificCategoryVideos(categoryId, 0, limit, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                // The first page goes into mVideos before the fragment is created,
                                // because the fragment picks up the list reference and the total
                                // while building its view.
                                for (Video item : videos) {
                                    mVideos.add(item);
                                }

                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.container, NetworkFragment.newInstance(categoryId));
                                // commitAllowingStateLoss avoids the exception commit would throw
                                // if the response arrives after the activity has saved its state.
                                // In that case the replacement may be lost on restore.
                                ft.commitAllowingStateLoss();
                            }
                        });
                    }
                    else {
                        String title = response.getString("status")+". "+response.getString("title");
                        String message = response.getString("reason");

                        showErrorFragment(title, message);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());

                    String title = NetworksActivity.this.getResources().getString(R.string.json_error_title);
                    String message = NetworksActivity.this.getResources().getString(R.string.json_error_message);

                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = NetworksActivity.this.getResources().getString(R.string.communication_error_title);
                String message = NetworksActivity.this.getResources().getString(R.string.communication_error_details);

                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Grid of the network's sub networks followed by its videos.
     */
    public static class NetworkFragment extends Fragment {
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";

        /**
         * Host set in onAttach. The fragment reads its data and starts further page loads through
         * it.
         */
        private NetworksActivity mNetworksActivity;

        /**
         * Root network id taken from the arguments. It is the category paged by onLoadMore and is
         * sent as network_id with each opened video.
         */
        private int mSelectedCategoryId;
        private List<VideoCategory> mCategories;
        /**
         * Same list object as the activity's videos, so appends here also grow the activity's
         * list.
         */
        private List<Video> mVideos;
        /**
         * Copied once when the view is built, and later pages do not refresh it.
         */
        private int mTotalVideos = 0;

        /**
         * The id travels in the arguments, so the framework restores it with the fragment instead
         * of it living only in a field.
         */
        public static NetworkFragment newInstance(int categoryId) {
            NetworkFragment fragment = new NetworkFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, categoryId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * The framework needs an empty public constructor to recreate the fragment.
         */
        public NetworkFragment() {}

        /**
         * Both onAttach overloads cast the host the same way. A host that is not a
         * NetworksActivity fails at attach time with a message naming it.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try{
                mNetworksActivity = (NetworksActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try{
                mNetworksActivity = (NetworksActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments the selected id stays 0.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // Reads the host's data at view creation, so loadSpecificNetworkItems must have filled
            // it before the commit.
            mCategories = mNetworksActivity.getNetworks();
            mVideos = mNetworksActivity.getVideos();
            mTotalVideos = mNetworksActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);

            VideoLibraryAdapter recyclerAdapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            boolean hasCategories = mCategories != null && mCategories.size() > 0 ? true : false;
            boolean hasVideos = mVideos != null && mVideos.size() > 0 ? true : false;

            TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);

            // With 7 networks and a pager total of 53 the counter is 60. Without networks it is
            // the video total alone.
            int totalCounter = hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos;
            // Template choice: networks only picks the networks plural, networks and videos picks
            // the items plural, and otherwise the video plural is used.
            int templateCounter = R.plurals.grid_video_count;

            if(hasCategories && !hasVideos) {
                templateCounter = R.plurals.grid_networks_count;
            }
            else if(hasCategories) {
                templateCounter = R.plurals.grid_items_count;
            }

            // When both lists are empty the header is left unset, since it is hidden further down.
            if(hasCategories || hasVideos) {
                headerTitle.setText(getString(R.string.all_networks_title));
                headerCounter.setText(Html.fromHtml(String.format(getResources().getQuantityString(templateCounter, totalCounter), totalCounter)));
            }

            // Kept as a string so that losing focus can restore the header's total view.
            final String originalCounter = String.format(getResources().getQuantityString(templateCounter, totalCounter), totalCounter);

            View.OnFocusChangeListener anyFocusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        headerCounter.setText(Html.fromHtml(originalCounter));
                    }
                    else {
                        // Adapter positions are zero based, so the first cell counts as 1. With 60
                        // items, focusing the eighth cell passes 8 and 60 to the template.
                        int currentIndex = recyclerView.getChildAdapterPosition(v) + 1;

                        int templateCounter = R.plurals.current_grid_video_count;

                        if(hasCategories && !hasVideos) {
                            templateCounter = R.plurals.current_grid_networks_count;
                        }
                        else if(hasCategories) {
                            templateCounter = R.plurals.current_grid_items_count;
                        }

                        headerCounter.setText(Html.fromHtml(String.format(getResources().getQuantityString(templateCounter, totalCounter), currentIndex, totalCounter)));
                    }
                }
            };

            // Add the networks at the beginning of the grid
            if(hasCategories) {
                // Networks are added before videos, so adapter positions 0 to size minus 1 are
                // networks and the videos follow.
                for(final VideoCategory category : mCategories) {
                    recyclerAdapter.addNetwork(category, anyFocusListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the chosen sub network's own listing by its category id.
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);

                            intent.putExtra("category_id", category.getId());

                            startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Add the networks videos to the grid
            if(hasVideos) {
                for(final Video video : mVideos) {
                    recyclerAdapter.addVideo(video, anyFocusListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);

                            intent.putExtra("video_id", video.getId());
                            // network_id carries the root network's id, not a sub network's.
                            intent.putExtra("network_id", mSelectedCategoryId);

                            mNetworksActivity.startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Four columns, which is why batches that fill multiples of 20 cells end on a row
            // boundary.
            GridLayoutManager recyclerLayoutManager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(recyclerLayoutManager);

            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(recyclerAdapter);

            // After the first layout pass the first cell is focused. The listener then removes
            // itself so that later layouts do not pull focus back.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    if(viewHolder != null) {
                        viewHolder.itemView.requestFocus();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(recyclerLayoutManager) {
                @Override
                public void onLoadMore() {
                    // The offset is the current list length. With 13 videos loaded, the next
                    // request starts at item 13 and asks for 20 more.
                    mNetworksActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            // mTotalVideos here is the fragment's copy from view creation. When
                            // the list already holds that many, the returned page is dropped
                            // without being shown.
                            if(mVideos.size() >= mTotalVideos) {
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                            }
                            else {
                                Log.e(TAG, "onLoadMore was called, loading 20 more items");

                                // Append items to the list
                                for (final Video video : videos) {
                                    // Each video goes into the shared list, which moves the next
                                    // offset forward, and into the adapter with the same focus
                                    // listener, so the counter keeps working for appended cells.
                                    mVideos.add(video);

                                    recyclerAdapter.addVideo(video, anyFocusListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);

                                            intent.putExtra("video_id", video.getId());
                                            intent.putExtra("network_id", mSelectedCategoryId);

                                            mNetworksActivity.startActivity(intent);
                                            mNetworksActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });

            // See if the server returned anything to the user. If not, display a nice empty message
            if(!hasCategories && !hasVideos) {
                LinearLayout header = (LinearLayout) rootView.findViewById(R.id.video_library_header);
                // Hides the header when the server returned neither networks nor videos.
                header.setVisibility(View.GONE);

                TextView emptyView = (TextView) rootView.findViewById(R.id.video_library_empty);
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            return rootView;
        }
    }
}
