/*
 * Loads the video library's popular-content screen through a chain of network requests, then shows
 * the results as a fragment of grids. A root networks request runs first and decides whether the
 * networks tab and the networks step are used. The activity then loads categories, networks when
 * they exist, and then episodes. Each step starts the next through an OnLoadCompleteListener, and
 * only after a status-200 response has been parsed. Parsed items are appended to three lists owned
 * by the activity, and the nested fragment reads them through the public getters once it is
 * created at the end of the chain. A non-200 status, a JSON error or a transport error stops the
 * chain and shows an error fragment instead.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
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
 * The tab views, breadcrumbs setter and the loading and error fragment helpers used below are
 * inherited, since none is declared in this class.
 */
public class PopularContentActivity extends VideoLibraryTabsActivity {

    private static final String TAG = PopularContentActivity.class.getName();

    /**
     * Assigned in onCreate before loadPopularContent runs, because every request and every tag
     * cancel in onDestroy goes through it.
     */
    private Api mApi;

    /**
     * Step callback for the load chain. Each load method calls it only after a status-200 response
     * has been fully parsed and never on error, so a failed step leaves all later steps unstarted.
     */
    public interface OnLoadCompleteListener {
        void onLoaded();
    }

    /**
     * Filled by the load methods and handed out by reference through the getters. The shown code
     * only appends to these lists and never clears them.
     */
    private List<VideoCategory> mCategories = new ArrayList<>();
    private List<VideoCategory> mNetworks = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before loadPopularContent, because that call and the cancels in onDestroy both
        // need it.
        mApi = Api.getInstance(getApplicationContext());

        // Marks this screen's tab. mTabNetworks is shown or hidden later, once the root networks
        // response arrives.
        mTabPopular.setSelected(true);

        setBreadcrumbsTitle(getString(R.string.tab_popular));

        // Starts the request chain. A loading fragment fills the container until the chain ends in
        // either the content fragment or an error fragment.
        loadPopularContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation, so coming back to this screen from another
        // one also records it in the history.
        History.getInstance(this).setHistoryVideoLibraryPopularContent();

        // Passing 0, 0 turns off the enter and exit animations for the transition into this
        // activity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending popular-content requests are dropped when the activity is destroyed; a screen
        // the user only left keeps loading. The root networks request is not cancelled here.
        mApi.cancelAll("Api:getPopularVideoCategories");
        mApi.cancelAll("Api:getPopularVideoNetworks");
        mApi.cancelAll("Api:getPopularVideoEpisodes");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list rather than a copy. The fragment reads it after the chain has filled
     * it, so any change made through it changes the activity's data.
     */
    public List<VideoCategory> getCategories() {
        return mCategories;
    }

    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Picks the chain's shape from the root networks response. A category id above zero gives
     * categories, then networks, then episodes; anything else gives categories, then episodes.
     * Only the final step replaces the loading fragment with PopularContentFragment.
     */
    private void loadPopularContent() {
        showLoadingFragment(R.string.loading_popular_categories);

        mApi.getVideoNetworksRoot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only an exact 200 in the body counts as success. Any other value takes the
                    // error branch, even though the HTTP request itself was delivered.
                    if (response.getInt("status") == 200) {
                        JSONObject category = response.getJSONObject("category");
                        final boolean networks;
                        // A missing id and an id of 0 or below are treated the same way. For
                        // example, id 12 shows the networks tab and adds the networks step, while
                        // id 0 hides the tab and skips the step.
                        if (category.has("id") && category.getInt("id") > 0) {
                            mTabNetworks.setVisibility(View.VISIBLE);
                            networks = true;

                            loadPopularCategories(new OnLoadCompleteListener() {
                                @Override
                                public void onLoaded() {
                                    // Stops the chain if the activity was destroyed while
                                    // categories loaded, so no further request or fragment work
                                    // starts.
                                    if (isDestroyed()) return;

                                    // The loading fragment is replaced before each step, so its
                                    // message names the list now being fetched.
                                    showLoadingFragment(R.string.loading_popular_networks);
                                    loadPopularNetworks(new OnLoadCompleteListener() {
                                        @Override
                                        public void onLoaded() {
                                            showLoadingFragment(R.string.loading_popular_episodes);
                                            loadPopularEpisodes(new OnLoadCompleteListener() {
                                                @Override
                                                public void onLoaded() {
                                                    if (isDestroyed()) return;

                                                    // Built only after every list is filled, because the
                                                    // fragment reads the activity's lists in
                                                    // onCreateView and shows only what it finds there.
                                                    Fragment fragment = PopularContentFragment.newInstance();
                                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                                    transaction.replace(R.id.container, fragment);
                                                    // The callback can arrive after the activity has
                                                    // saved its state, for example while it is stopped.
                                                    // A plain commit would throw IllegalStateException
                                                    // then; this variant commits anyway, at the cost of
                                                    // the change possibly not being restored.
                                                    transaction.commitAllowingStateLoss();

                                                    overridePendingTransition(0, 0);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            // This branch never requests networks, so mNetworks stays empty and
                            // the fragment hides its networks heading.
                            networks = false;
                            mTabNetworks.setVisibility(View.GONE);

                            loadPopularCategories(new OnLoadCompleteListener() {
                                @Override
                                public void onLoaded() {
                                    if (isDestroyed()) return;

                                    showLoadingFragment(R.string.loading_popular_episodes);
                                    loadPopularEpisodes(new OnLoadCompleteListener() {
                                        @Override
                                        public void onLoaded() {
                                            if (isDestroyed()) return;

                                            Fragment fragment = PopularContentFragment.newInstance();
                                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                            transaction.replace(R.id.container, fragment);
                                            transaction.commitAllowingStateLoss();

                                            overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            });
                        }

                        // Written as soon as the chain is started, before any step finishes, so
                        // the flag reflects the root response even if a later step fails. apply()
                        // saves in the background without blocking the UI thread.
                        SharedPreferences.Editor sharedPreferences = getSharedPreferences("VideoLibraryNetworksPreferences", Context.MODE_PRIVATE).edit();
                        sharedPreferences.putBoolean("networks_previous_status", networks);
                        sharedPreferences.apply();
                    } else {
                        // Joins the body's status and title, so status 404 with title Not Found
                        // gives "404. Not Found". If title or reason is missing, getString throws
                        // and the JSON error fragment is shown instead.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String details = response.getString("reason");
                        showErrorFragment(title, details);
                    }
                } catch (JSONException e) {
                    // Logs the exception message when it is non-empty and falls back to toString
                    // otherwise, so an exception without a message still leaves a readable log
                    // line.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = getResources().getString(R.string.json_error_title);
                    String details = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, details);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport-level failure, as opposed to a non-200 body, is always reported with
                // the generic communication error strings.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = getResources().getString(R.string.communication_error_title);
                String details = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, details);
            }
        });
    }

    /**
     * Fetches popular categories and appends each parsed entry to mCategories. The listener is
     * called once, after the whole array has parsed; every failure shows an error fragment and
     * skips the listener.
     */
    private void loadPopularCategories(final OnLoadCompleteListener listener) {
        // Cancels any earlier request under the same tag first, so a stale categories response is
        // not delivered alongside the new one.
        mApi.cancelAll("Api:getPopularVideoCategories");

        mApi.getPopularVideoCategories(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive once the activity is finishing or destroyed are dropped
                // before parsing, so no fragment transaction runs on an activity that is going
                // away.
                if (isDestroyed() || isFinishing()) return;

                try {
                    if (response.getInt("status") == 200) {
                        JSONArray categories = response.getJSONArray("categories");

                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject jsonObject = categories.getJSONObject(i);

                            // id and name are required. If either is missing, getInt or getString
                            // throws, the categories parsed so far stay in the list and the JSON
                            // error fragment is shown.
                            int id = jsonObject.getInt("id");
                            String name = jsonObject.getString("name");

                            VideoCategory category = new VideoCategory(id, name);

                            // The counts and the image are optional, and a missing key skips only
                            // that setter.
                            if (jsonObject.has("videos"))
                                category.setVideoCount(jsonObject.getInt("videos"));

                            if (jsonObject.has("categories"))
                                category.setCategoryCount(jsonObject.getInt("categories"));

                            // Only the medium entry of the img object is kept. An img object
                            // without medium throws, and the whole step fails as a JSON error.
                            if (jsonObject.has("img"))
                                category.setImageUrl(jsonObject.getJSONObject("img").getString("medium"));

                            mCategories.add(category);
                        }

                        // Reached only when every entry parsed; this call moves the chain to its
                        // next step.
                        listener.onLoaded();
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String details = response.getString("reason");
                        showErrorFragment(title, details);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = getResources().getString(R.string.json_error_title);
                    String details = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, details);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the lifecycle check, so the failure is recorded even when the
                // activity is already gone and no error fragment is shown.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                if (isDestroyed() || isFinishing()) return;

                String title = getResources().getString(R.string.communication_error_title);
                String details = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, details);
            }
        });
    }

    /**
     * Same flow as loadPopularCategories, but it fetches popular networks and fills mNetworks.
     */
    private void loadPopularNetworks(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoNetworks");

        mApi.getPopularVideoNetworks(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed() || isFinishing()) return;

                try {
                    if (response.getInt("status") == 200) {
                        // The networks response keeps its list under the "categories" key with the
                        // same entry shape, so each network is built as a VideoCategory.
                        JSONArray networks = response.getJSONArray("categories");

                        for (int i = 0; i < networks.length(); i++) {
                            JSONObject jsonObject = networks.getJSONObject(i);

                            int id = jsonObject.getInt("id");
                            String name = jsonObject.getString("name");

                            VideoCategory network = new VideoCategory(id, name);

                            if (jsonObject.has("videos"))
                                network.setVideoCount(jsonObject.getInt("videos"));

                            if (jsonObject.has("categories"))
                                network.setCategoryCount(jsonObject.getInt("categories"));

                            if (jsonObject.has("img"))
                                network.setImageUrl(jsonObject.getJSONObject("img").getString("medium"));

                            mNetworks.add(network);
                        }

                        listener.onLoaded();
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String details = response.getString("reason");
                        showErrorFragment(title, details);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = getResources().getString(R.string.json_error_title);
                    String details = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, details);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                if (isDestroyed() || isFinishing()) return;

                String title = getResources().getString(R.string.communication_error_title);
                String details = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, details);
            }
        });
    }

    /**
     * Fetches popular episodes into mVideos. Unlike the two loaders above, a bad single entry does
     * not fail the step.
     */
    private void loadPopularEpisodes(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoEpisodes");

        mApi.getPopularVideoEpisodes(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed() || isFinishing()) return;

                try {
                    if (response.getInt("status") == 200) {
                        // A missing videos array still throws to the outer catch and fails the
                        // whole step.
                        JSONArray episodes = response.getJSONArray("videos");

                        // Each entry is parsed in its own try, so a malformed video is logged and
                        // skipped while the rest still load. For example, 10 entries with 1 bad
                        // one leave 9 videos, and the listener is still called.
                        for (int i = 0; i < episodes.length(); i++) {
                            try {
                                JSONObject jsonObject = episodes.getJSONObject(i);

                                Video video = ApiHelper.getVideoFromJson(jsonObject);

                                mVideos.add(video);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }

                        listener.onLoaded();
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String details = response.getString("reason");
                        showErrorFragment(title, details);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = getResources().getString(R.string.json_error_title);
                    String details = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, details);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                if (isDestroyed() || isFinishing()) return;

                String title = getResources().getString(R.string.communication_error_title);
                String details = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, details);
            }
        });
    }

    /**
     * Shows up to four categories, four networks and eight episodes from the host activity's lists
     * in three grids. Each grid has a heading whose counter follows the focused tile. The fragment
     * holds no data of its own and must be attached to a PopularContentActivity.
     */
    public static class PopularContentFragment extends Fragment {

        /**
         * Caps categories and networks. Episodes use their own cap of 8 in setupPopularEpisodes.
         */
        public static final int MAX_ITEMS = 4;

        /**
         * Set in onAttach and read in onCreateView, which runs after attach, to get the lists and
         * set the breadcrumbs.
         */
        private PopularContentActivity mPopularContentActivity;

        private List<VideoCategory> mPopularCategories;
        private List<VideoCategory> mPopularNetworks;
        private List<Video> mPopularEpisodes;

        /**
         * Heading rows that the setup methods hide when their list is empty.
         */
        private LinearLayout mHeaderPopularCategoriesHeading;
        private LinearLayout mHeaderPopularNetworksHeading;
        private LinearLayout mHeaderPopularEpisodesHeading;

        public static PopularContentFragment newInstance() {
            return new PopularContentFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Either overload stores the host cast to PopularContentActivity. A host of any other
            // type fails here at attach with a message naming it, rather than later when the lists
            // are read.
            try {
                mPopularContentActivity = (PopularContentActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of PopularContentActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mPopularContentActivity = (PopularContentActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of PopularContentActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_popular_content, container, false);

            mHeaderPopularCategoriesHeading = (LinearLayout) view.findViewById(R.id.header_popular_categories_heading);
            mHeaderPopularNetworksHeading = (LinearLayout) view.findViewById(R.id.header_popular_networks_heading);
            mHeaderPopularEpisodesHeading = (LinearLayout) view.findViewById(R.id.header_popular_episodes_heading);

            // Resets the breadcrumbs to the popular tab title each time the view is created.
            mPopularContentActivity.setBreadcrumbsTitle(getString(R.string.tab_popular));

            // Each section is set up into its own variable first, so all three grids are
            // configured and their headings hidden even when an earlier section has content.
            // Putting the calls inside one condition would skip the later setups as soon as one
            // section proved non-empty.
            boolean popularCategories = setupPopularCategories(view);
            boolean popularNetworks = setupPopularNetworks(view);
            boolean popularEpisodes = setupPopularEpisodes(view);
            // When all three lists are empty, the container is centered with FrameLayout params
            // and the empty-library text is shown.
            if (!popularCategories && !popularNetworks && !popularEpisodes) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.video_library_container);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                layout.setLayoutParams(layoutParams);

                TextView empty = (TextView) view.findViewById(R.id.video_library_empty);
                empty.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Fills the categories grid with at most MAX_ITEMS tiles and sets up its heading counter
         * and focus behavior. Returns whether any category exists.
         */
        private boolean setupPopularCategories(View view) {
            // This is the same list object the activity filled, not a copy.
            mPopularCategories = mPopularContentActivity.getCategories();

            final RecyclerView recyclerViewPopularCategories = (RecyclerView) view.findViewById(R.id.recyclerview_popular_categories);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            final boolean result = (mPopularCategories != null && mPopularCategories.size() > 0);

            final TextView headerPopularCategoriesCounter = (TextView) view.findViewById(R.id.header_popular_categories_counter);

            // The counter and the tile count both use the capped total. For example, 7 categories
            // give a total of 4, so the header uses the plural for 4 and only the first 4 become
            // tiles; 2 categories give 2.
            int total = mPopularCategories.size();
            if (total > MAX_ITEMS) {
                total = MAX_ITEMS;
            }

            // The plural form is chosen by total and the number is filled in with String.format.
            // The result is passed through Html.fromHtml, so the resource text may carry markup.
            String format = getResources().getQuantityString(R.plurals.grid_subcategory_count, total);
            final String totalTextPopularCategories = String.format(format, total);

            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));

            if (result) {
                // Copied into a final local so the focus listener can use the capped count.
                final int count = total;
                View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Losing focus restores the total text; gaining focus shows this tile's
                        // position out of count.
                        if (!hasFocus) {
                            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));
                        } else {
                            // Adapter positions start at 0, so adding 1 makes the position
                            // 1-based: the third of 4 tiles shows 3 of 4. A view with no adapter
                            // position returns -1, which becomes 0.
                            int position = recyclerViewPopularCategories.getChildAdapterPosition(view) + 1;
                            String currentString = String.format(getResources().getQuantityString(R.plurals.current_grid_subcategory_count, count), position, count);
                            headerPopularCategoriesCounter.setText(Html.fromHtml(currentString));
                        }
                    }
                };

                // Only the first total entries become tiles, in list order. Clicking a tile opens
                // the category listing with that category's id.
                for (int i = 0; i < total; i++) {
                    final VideoCategory category = mPopularCategories.get(i);

                    adapter.addCategory(category, focusListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                            intent.putExtra("category_id", category.getId());
                            startActivity(intent);
                        }
                    });
                }
            } else {
                // An empty list hides the whole heading. The grid is still configured below, but
                // it has no items.
                mHeaderPopularCategoriesHeading.setVisibility(View.GONE);
            }

            // The grid has 4 columns, so with MAX_ITEMS at 4 the categories fit on one row.
            recyclerViewPopularCategories.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            recyclerViewPopularCategories.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Declares that adapter changes do not change the grid's size. All items are added
            // before the adapter is set, so the contents do not change afterwards.
            recyclerViewPopularCategories.setHasFixedSize(true);

            recyclerViewPopularCategories.setAdapter(adapter);

            // Focus the first item once the grid has been laid out
            recyclerViewPopularCategories.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder holder = recyclerViewPopularCategories.findViewHolderForAdapterPosition(0);

                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }

                    // Removed after the first layout pass whether or not a holder was found, so
                    // later layouts never pull focus back to the first tile. With no categories
                    // there is no holder, and nothing is focused here.
                    recyclerViewPopularCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return result;
        }

        /**
         * Same pattern as setupPopularCategories, for networks. Clicks open NetworkListingActivity
         * and pass the network id under the category_id key, and no initial focus is requested.
         */
        private boolean setupPopularNetworks(View view) {
            mPopularNetworks = mPopularContentActivity.getNetworks();

            final RecyclerView recyclerViewPopularNetworks = (RecyclerView) view.findViewById(R.id.recyclerview_popular_networks);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            final boolean result = (mPopularNetworks != null && mPopularNetworks.size() > 0);

            final TextView headerPopularNetworksCounter = (TextView) view.findViewById(R.id.header_popular_networks_counter);

            int total = mPopularNetworks.size();
            if (total > MAX_ITEMS) {
                total = MAX_ITEMS;
            }

            String format = getResources().getQuantityString(R.plurals.grid_networks_count, total);
            final String totalTextPopularNetworks = String.format(format, total);

            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));

            if (result) {
                final int count = total;
                View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));
                        } else {
                            int position = recyclerViewPopularNetworks.getChildAdapterPosition(view) + 1;
                            String currentString = String.format(getResources().getQuantityString(R.plurals.current_grid_networks_count, count), position, count);
                            headerPopularNetworksCounter.setText(Html.fromHtml(currentString));
                        }
                    }
                };

                for (int i = 0; i < total; i++) {
                    final VideoCategory network = mPopularNetworks.get(i);

                    adapter.addNetwork(network, focusListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra("category_id", network.getId());
                            startActivity(intent);
                        }
                    });
                }
            } else {
                mHeaderPopularNetworksHeading.setVisibility(View.GONE);
            }

            recyclerViewPopularNetworks.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            recyclerViewPopularNetworks.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularNetworks.setHasFixedSize(true);

            recyclerViewPopularNetworks.setAdapter(adapter);

            return result;
        }

        /**
         * Same pattern for episodes, capped at 8 instead of MAX_ITEMS. With 4 columns, that is at
         * most two rows.
         */
        private boolean setupPopularEpisodes(View view) {
            mPopularEpisodes = mPopularContentActivity.getVideos();

            final RecyclerView recyclerViewPopularEpisodes = (RecyclerView) view.findViewById(R.id.recyclerview_popular_episodes);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            final boolean result = (mPopularEpisodes != null && mPopularEpisodes.size() > 0);

            final TextView headerPopularEpisodesCounter = (TextView) view.findViewById(R.id.header_popular_episodes_counter);

            // For example, 15 videos give 8 tiles and a header for 8, while 3 videos give 3.
            int total = mPopularEpisodes.size();
            if (total > 8) {
                total = 8;
            }

            String format = getResources().getQuantityString(R.plurals.grid_video_count, total);
            final String totalTextPopularEpisodes = String.format(format, total);

            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));

            if (result) {
                final int count = total;
                View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));
                        } else {
                            int position = recyclerViewPopularEpisodes.getChildAdapterPosition(view) + 1;
                            String currentString = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, count), position, count);
                            headerPopularEpisodesCounter.setText(Html.fromHtml(currentString));
                        }
                    }
                };

                for (int i = 0; i < total; i++) {
                    final Video episode = mPopularEpisodes.get(i);

                    // Clicks open the video details screen with the video's id and with
                    // popular_episodes set to true.
                    adapter.addVideo(episode, focusListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                            intent.putExtra("video_id", episode.getId());
                            intent.putExtra("popular_episodes", true);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                mHeaderPopularEpisodesHeading.setVisibility(View.GONE);
            }

            recyclerViewPopularEpisodes.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            recyclerViewPopularEpisodes.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularEpisodes.setHasFixedSize(true);

            recyclerViewPopularEpisodes.setAdapter(adapter);

            return result;
        }
    }
}
