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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show the main list of video library's categories.
 * <p/>
 * This list functions as the start of video library of the app.
 */
public class TopLevelCategoriesActivity extends VideoLibraryTabsActivity {

    /** Class tag for logging */
    private static final String TAG = TopLevelCategoriesActivity.class.getCanonicalName();

    /** API used to communicate with endpoint */
    private Api mApi;
    /** List of root categories obtained from endpoint */
    private List<VideoCategory> mCategories = new ArrayList<>();

    /**
     * Flag to control if Android's default transition for activities
     * will not be used to give smooth animation effect.
     */
    private boolean mDisableAnimation = false;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first because it provides mTabCategories and mTabNetworks, which
        // are used below and in the response handler.
        super.onCreate(savedInstanceState);

        // Get instance of the API
        mApi = Api.getInstance(getApplicationContext());

        // Select tab
        mTabCategories.setSelected(true);

        // Set tab title
        setBreadcrumbsTitle(getString(R.string.tab_categories));

        // Show loading indicator to give loading feedback to user and load categories
        showLoadingFragment(R.string.loading_categories);
        // Loading starts in onCreate only, so returning to this activity shows the categories
        // already loaded without fetching again.
        loadTopVideoCategories();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Built-in app's history
        History.getInstance(this).setHistoryVideoLibraryTopLevelCategories();

        // The first resume keeps the system opening transition; later resumes, when coming back
        // from a child screen, suppress it.
        if (mDisableAnimation) {
            // Overrides transition to remove animation effect and get a smoother look
            overridePendingTransition(0, 0);
        } else {
            // Set flag to disable animation on future resumes
            mDisableAnimation = true;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Cancelling in onDestroy keeps a late response from replacing fragments on a destroyed
        // activity, while a screen the user only left still gets its categories.
        super.onDestroy();
        // Abort all requests tagged with "Api:getTopLevelVideoCategories" tag
        mApi.cancelAll("Api:getTopLevelVideoCategories");
    }

    /**
     * Get a list of <code>Top Level Video Library</code>'s categories
     * obtained from the REST Endpoint.
     *
     * @return List of main categories from the REST Endpoint
     */
    public List<VideoCategory> getCategories() {
        // The live list is returned, not a copy; the fragment reads it directly when building its
        // grid.
        return mCategories;
    }

    /**
     * Perform HTTP call to endpoint to retrieve list of <code>Top Level Video Library</code>'s categories.
     */
    private void loadTopVideoCategories() {
        // Abort all pending requests tagged with "Api:getTopLevelVideoCategories"
        mApi.cancelAll("Api:getTopLevelVideoCategories");

        // The tag cancelled above and in onDestroy must match the tag that Api gives this request,
        // or cancellation will not reach it.
        mApi.getTopLevelVideoCategories(
                // Success handler of HTTP call
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success is decided by the status field in the JSON body, not the
                            // HTTP code.
                            switch (response.getInt("status")) {
                                case 200:
                                    // Iterate over response's JSON looking for categories
                                    JSONArray categoriesArray = response.getJSONArray("categories");
                                    for (int i = 0; i < categoriesArray.length(); i++) {
                                        JSONObject currentCategory = categoriesArray.getJSONObject(i);

                                        // id and name are required, so a category missing either
                                        // fails the whole response as a JSON error; videos,
                                        // categories and img are optional.
                                        int categoryId = currentCategory.getInt("id");
                                        String categoryName = currentCategory.getString("name");
                                        VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);

                                        // Retrieve video count if exists
                                        if (currentCategory.has("videos")) {
                                            videoCategory.setVideoCount(currentCategory.getInt("videos"));
                                        }

                                        // Retrieve children categories count if exists
                                        if (currentCategory.has("categories")) {
                                            videoCategory.setCategoryCount(currentCategory.getInt("categories"));
                                        }

                                        // Retrieve category center image only if it exists
                                        if (currentCategory.has("img")) {
                                            JSONObject categoryExtraImagesObject = currentCategory.getJSONObject("img");
                                            // Only the medium image size is used; an img object
                                            // without "medium" fails the whole response.
                                            videoCategory.setImageUrl(categoryExtraImagesObject.getString("medium"));
                                        }

                                        // Categories are appended without clearing first, so a
                                        // second successful load in the same instance would list
                                        // every category twice.
                                        mCategories.add(videoCategory);
                                    }

                                    // Show or hide Networks tab depending on whether networks are available or not
                                    boolean networkTabVisible;
                                    // The network object is required; if it is absent, categories
                                    // already parsed are discarded behind the JSON error screen.
                                    JSONObject networkObject = response.getJSONObject("network");
                                    // The Networks tab is shown only for a positive network id; a
                                    // missing id or zero hides it.
                                    if (networkObject.has("id") && networkObject.getInt("id") > 0) {
                                        mTabNetworks.setVisibility(View.VISIBLE);
                                        networkTabVisible = true;
                                    } else {
                                        mTabNetworks.setVisibility(View.GONE);
                                        networkTabVisible = false;
                                    }
                                    // Record Networks tab status in app preferences
                                    SharedPreferences networksSharedPref =
                                            getSharedPreferences("VideoLibraryNetworksPreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = networksSharedPref.edit();
                                    editor.putBoolean("networks_previous_status", networkTabVisible);
                                    // The tab state is saved asynchronously for later screens to
                                    // read; apply() does not block the UI thread.
                                    editor.apply();

                                    // JSON parsing succeeded. Show received categories
                                    TopLevelCategoriesFragment fragment = TopLevelCategoriesFragment.newInstance();
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.container, fragment);
                                    // State loss is allowed because this runs from a network
                                    // callback that may arrive after the activity saved its state.
                                    fragmentTransaction.commitAllowingStateLoss();
                                    break;
                                default:
                                    // Error at JSON (status was not 200)
                                    String errorTitle = response.getString("status") + ". " + response.getString("title");
                                    String errorReason = response.getString("reason");
                                    showErrorFragment(errorTitle, errorReason);
                            }
                        } catch (JSONException e) {
                            // Some JSON exceptions carry no message, so toString() is logged in
                            // that case to keep the log line non-empty.
                            Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorMessage = getResources().getString(R.string.json_error_message);
                            showErrorFragment(errorTitle, errorMessage);
                        }
                    }
                },
                // Error handler of HTTP call
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // toString() is logged when Volley gives no message, for example on
                        // timeouts.
                        Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorDetails = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
        );
    }

    /** Fragment to display <code>Top Level Video Library</code>'s categories */
    public static class TopLevelCategoriesFragment extends Fragment {

        /** Activity calling this fragment */
        private TopLevelCategoriesActivity mTopLevelCategoriesActivity;

        /** List of categories for rendering */
        private List<VideoCategory> mCategories;

        /** Use this factory method to create a new instance of this fragment */
        public static TopLevelCategoriesFragment newInstance() {
            // The fragment takes no arguments; its data comes from the host activity in
            // onCreateView.
            return new TopLevelCategoriesFragment();
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The fragment reads its categories from the host, so it only works inside a
                // TopLevelCategoriesActivity and fails here at attach time otherwise.
                mTopLevelCategoriesActivity = (TopLevelCategoriesActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of TopLevelCategoriesActivity");
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // This is the same host check as the Activity overload; both exist so the cast
                // runs whichever onAttach the platform calls.
                mTopLevelCategoriesActivity = (TopLevelCategoriesActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of TopLevelCategoriesActivity");
            }
        }

        /** {@inheritDoc} */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // Set categories from activity as the selected categories
            mCategories = mTopLevelCategoriesActivity.getCategories();

            // Create the adapter to show elements to user
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);
            // The adapter takes the hosting activity, so this cast requires an AppCompatActivity
            // host.
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            // Set title for this grid
            TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
            headerTitle.setText(R.string.video_library_all_categories);

            // Show number of categories in (header) counter
            final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
            // The total count is built once here and reused each time a thumbnail loses focus.
            final String totalText = String.format(getResources().getQuantityString(
                    R.plurals.grid_subcategory_count,
                    mCategories.size()),
                    mCategories.size()
            );
            // Listener to change the counter when a thumbnail gains focus
            View.OnFocusChangeListener onFocusHeaderChangeListener =
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // Set counter to plural subcategory grid count
                            if (!hasFocus) {
                                headerCounter.setText(Html.fromHtml(totalText));
                            } else {
                                // Set counter to a different text to show focused item's position
                                int currentCategory = recyclerView.getChildAdapterPosition(view) + 1;
                                // The position is 1-based, so focusing the first of 8 categories
                                // shows position 1 of 8.
                                String headerText = String.format(getResources().getQuantityString(
                                        R.plurals.current_grid_subcategory_count,
                                        mCategories.size()),
                                        currentCategory,
                                        mCategories.size()
                                );
                                headerCounter.setText(Html.fromHtml(headerText));
                            }
                        }
                    };

            // Add category while adjusting thumbnail and adding a click listener
            for (final VideoCategory category : mCategories) {
                // Each listener captures its own category, so a click opens that category's
                // listing.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                        // Wrap parent category's id in intent
                        intent.putExtra("category_id", category.getId());
                        // The activity is started through the fragment, while the transition is
                        // overridden on the host right after it.
                        TopLevelCategoriesFragment.this.startActivity(intent);
                        // Override transition animation
                        mTopLevelCategoriesActivity.overridePendingTransition(0, 0);
                    }
                };
                // One focus listener is shared by all items so any thumbnail can update the header
                // counter.
                adapter.addCategory(category, onFocusHeaderChangeListener, onClickListener);
            }

            // Update counter contents
            headerCounter.setText(Html.fromHtml(totalText));

            // This is the list of categories. Show it in a 4-column grid.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(
                    new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Fixed size tells the RecyclerView that content changes do not resize it, so it can
            // skip a full relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Give focus to first item
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The first item has no view until layout has run, so focus is requested from a layout
            // pass instead of right away.
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            RecyclerView.ViewHolder firstItem = recyclerView.findViewHolderForAdapterPosition(0);
                            if (firstItem != null) {
                                // If the first view holder is not ready, nothing is focused; the
                                // listener is still removed so there is no retry.
                                firstItem.itemView.requestFocus();
                            }

                            // Remove listener
                            recyclerView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    });

            // Return the view of the fragment
            return view;
        }
    }
}
