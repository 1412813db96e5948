package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to let user search for videos.
 */
public class SearchActivity extends VideoLibraryTabsActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets up the shared tab chrome before this activity replaces the container
        // with the search fragment.
        super.onCreate(savedInstanceState);

        // The search fragment is added on every creation, including after a configuration change,
        // so a previously restored fragment in the container is replaced by a fresh, empty one.
        VideoSearchFragment searchFragment = VideoSearchFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, searchFragment);
        // State loss is allowed so the commit does not throw if it runs after the activity state
        // has been saved; the cost is that this transaction may not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A <code>fragment</code> to show search results to user.
     */
    public static class VideoSearchFragment extends Fragment {
        /** Class tag for logging */
        private static final String TAG = VideoSearchFragment.class.getName();

        /** Activity calling this fragment */
        private SearchActivity mSearchActivity;

        /** List of videos in search results */
        private List<Video> mVideos = new ArrayList<>();

        /** Text input field with search query's keyword */
        private EditText mSearchQueryInput;
        /** Button to perform search */
        private Button mSearchButton;
        /** Loading indicator */
        private ProgressBar mSearchLoading;
        /** Header layout containing the search results counter */
        private LinearLayout mSearchResultsHeader;
        /** A counter of number of found search results */
        private TextView mSearchResultsCounter;

        /** Adapter to create Video Library elements */
        private VideoLibraryAdapter mAdapter;
        /** RecyclerView used to display videos */
        private RecyclerView mRecyclerView;

        // TextView displayed when no results are found
        private TextView mNoSearchResults;

        /** Use this factory method to create a new instance of this fragment */
        public static VideoSearchFragment newInstance() {
            return new VideoSearchFragment();
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The fragment calls showErrorFragment on its host, so it only works inside a
                // SearchActivity; any other host fails here at attach time rather than later in a
                // callback.
                mSearchActivity = (SearchActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of SearchActivity");
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // This is the same host check as the Activity overload; both exist so the cast
                // runs whichever onAttach the platform calls.
                mSearchActivity = (SearchActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of SearchActivity");
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onDetach() {
            super.onDetach();
            // A search still running is cancelled, so no response reaches the detached fragment,
            // and the reference is cleared so a detached fragment does not hold the activity.
            Api.getInstance(getActivity()).cancelAll("Api:searchVideos");
            mSearchActivity = null;
        }

        /** {@inheritDoc} */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_video_search, container, false);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_search_results);
            // The adapter takes the hosting activity, so this cast requires an AppCompatActivity
            // host, which SearchActivity is through its base class.
            mAdapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());
            // Results are laid out as a grid with 4 columns, matching the category grid.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.addItemDecoration(
                    new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Fixed size tells the RecyclerView that content changes do not resize it, so it can
            // skip a full relayout when results are swapped.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mAdapter);

            mSearchLoading = (ProgressBar) view.findViewById(R.id.loading);

            mSearchQueryInput = (EditText) view.findViewById(R.id.search_input);
            mSearchQueryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The service lookup can return null, so the keyboard is shown or hidden only
                    // when a manager is present.
                    if (inputMethodManager != null) {
                        if (hasFocus) {
                            // Smoothly open the keyboard with SHOW_IMPLICIT flag
                            inputMethodManager.showSoftInput(mSearchQueryInput,
                                    InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            // Close the keyboard when losing focus
                            inputMethodManager.hideSoftInputFromWindow(mSearchQueryInput.getWindowToken(), 0);
                        }
                    }
                }
            });
            mSearchQueryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    // Only the action part of actionId is compared
                    switch (actionId & EditorInfo.IME_MASK_ACTION) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            // Perform search and hide keyboard
                            performSearch();
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // This manager is not null-checked, unlike the one in the focus
                            // listener.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            consumed = true;
                            break;
                    }
                    // Returning false for any other action lets the editor apply its default
                    // handling.
                    return consumed;
                }
            });

            mSearchButton = (Button) view.findViewById(R.id.search_button);
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch();
                }
            });

            mSearchResultsHeader = (LinearLayout) view.findViewById(R.id.search_results_header);
            mSearchResultsCounter = (TextView) view.findViewById(R.id.search_results_counter);
            mNoSearchResults = (TextView) view.findViewById(R.id.no_search_results);

            return view;
        }

        /** Performs a search through the API and displays results */
        private void performSearch() {
            // Request focus on search icon to hide Android's keyboard, if necessary
            mSearchButton.requestFocus();

            // The query is sent as typed, without trimming, so a query of only spaces is not
            // treated as empty and is searched.
            final String searchQuery = mSearchQueryInput.getText().toString();
            if (!searchQuery.isEmpty()) {

                // Show loading indicator
                mSearchLoading.setVisibility(View.VISIBLE);

                // Perform the API call
                Api api = Api.getInstance(getActivity());
                try {
                    // The request is cancelled by its tag when the fragment is detached, so its
                    // callbacks never run on a fragment without a host.
                    api.searchVideos(searchQuery,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // Success is decided by the status field in the JSON body,
                                        // not the HTTP code; any other value is shown as a server
                                        // error built from status, title and reason.
                                        if (response.getInt("status") == 200) {
                                            // Reset list of videos and RecyclerView
                                            mVideos.clear();
                                            // Both lists are cleared before parsing, so results
                                            // from the previous search never mix with the new
                                            // ones.
                                            mAdapter.clear();

                                            JSONArray videosArray = response.getJSONArray("videos");
                                            for (int i = 0; i < videosArray.length(); i++) {
                                                // If any entry fails to parse, the JSONException
                                                // skips populateSearchResults, leaving the lists
                                                // partly filled and the loading indicator visible
                                                // behind the error screen.
                                                Video currentVideo = ApiHelper.getVideoFromJson(videosArray.getJSONObject(i));
                                                mVideos.add(currentVideo);
                                            }

                                            // The query is passed on so each result's click can
                                            // forward it to the details screen.
                                            populateSearchResults(searchQuery);
                                        } else {
                                            // Error at JSON (status was not 200)
                                            String errorTitle = response.getString("status")
                                                    + ". "
                                                    + response.getString("title");
                                            String errorReason = response.getString("reason");
                                            mSearchActivity.showErrorFragment(errorTitle, errorReason);
                                        }
                                    } catch (JSONException e) {
                                        // Some JSON exceptions carry no message, so toString() is
                                        // logged in that case to keep the log line non-empty.
                                        Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
                                        String errorTitle = getResources().getString(R.string.json_error_title);
                                        String errorMessage = getResources().getString(R.string.json_error_message);
                                        mSearchActivity.showErrorFragment(errorTitle, errorMessage);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // As with JSON errors, toString() is logged when Volley gives
                                    // no message, for example on timeouts.
                                    Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));
                                    String errorTitle = getResources().getString(R.string.communication_error_title);
                                    String errorDetails = getResources().getString(R.string.communication_error_details);
                                    mSearchActivity.showErrorFragment(errorTitle, errorDetails);
                                }
                            });
                } catch (UnsupportedEncodingException e) {
                    // Encoding the query failed before any request was sent, so this is reported
                    // as a communication error.
                    String errorTitle = getResources().getString(R.string.communication_error_title);
                    String errorDetails = getResources().getString(R.string.communication_error_details);
                    mSearchActivity.showErrorFragment(errorTitle, errorDetails);
                }
            } else {
                // Empty search query. Reject search query.
                mSearchQueryInput.setEnabled(true);
                // An empty query never reaches the API; the field shows an inline error and takes
                // focus back.
                mSearchQueryInput.setError("Search query cannot be empty");
                mSearchQueryInput.requestFocus();
            }
        }

        /**
         * Populate the {@link RecyclerView} in layout with the list of {@link Video videos}
         * and a click action for each of them.
         *
         * @param searchQuery Query that was searched by user
         */
        private void populateSearchResults(final String searchQuery) {
            // INVISIBLE rather than GONE keeps the indicator's space so the layout does not shift
            // when it hides.
            mSearchLoading.setVisibility(View.INVISIBLE);

            // The first branch runs only with at least one result; zero results show the empty
            // message instead.
            if (mVideos != null && mVideos.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                // Show counter with found search results
                final String totalText = String.format(getResources().getQuantityString(
                        R.plurals.grid_video_count,
                        mVideos.size()),
                        mVideos.size()
                );
                // Listener to change the counter when a thumbnail gains focus
                View.OnFocusChangeListener onFocusHeaderChangeListener =
                        new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                // Set counter to plural video grid count
                                if (!hasFocus) {
                                    // On blur the header goes back to the total count; the text is
                                    // passed through Html.fromHtml so the plural strings can carry
                                    // markup.
                                    mSearchResultsCounter.setText(Html.fromHtml(totalText));
                                } else {
                                    // Set counter to a different text to show focused item's position
                                    int currentVideoPosition =
                                            mRecyclerView.getChildAdapterPosition(view) + 1;
                                    // The position is 1-based, so focusing the third thumbnail of
                                    // 12 shows position 3 of 12.
                                    String headerText = String.format(getResources().getQuantityString(
                                            R.plurals.current_grid_video_count,
                                            mVideos.size()),
                                            currentVideoPosition,
                                            mVideos.size()
                                    );
                                    mSearchResultsCounter.setText(Html.fromHtml(headerText));
                                }
                            }
                        };

                // Add video while adjusting thumbnail and adding a click listener
                for (final Video currentVideo : mVideos) {
                    // Each listener captures its own video, so a click opens that video and not
                    // the last one in the loop.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                            // Pass the video id to the activity
                            intent.putExtra("video_id", currentVideo.getId());
                            // Pass the search query
                            intent.putExtra("search_query", searchQuery);
                            // Start activity
                            getActivity().startActivity(intent);
                            // Override transition animation
                            getActivity().overridePendingTransition(0, 0);
                        }
                    };
                    // The focus listener is shared by all items so any thumbnail can update the
                    // header counter.
                    mAdapter.addVideo(currentVideo, onFocusHeaderChangeListener, onClickListener);
                }
                // Show number of videos in (header) counter
                mSearchResultsCounter.setText(Html.fromHtml(totalText));
                mSearchResultsHeader.setVisibility(View.VISIBLE);
                // The empty message from an earlier search with no results is hidden again.
                mNoSearchResults.setVisibility(View.GONE);

                // Give focus to first item
                ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
                // The first item has no view until layout has run, so focus is requested from a
                // layout pass instead of right away.
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                RecyclerView.ViewHolder firstItem = mRecyclerView.findViewHolderForAdapterPosition(0);
                                if (firstItem != null) {
                                    // If the first view holder is not laid out yet, nothing is
                                    // focused and the listener is still removed, so there is no
                                    // retry.
                                    firstItem.itemView.requestFocus();
                                }
                                // Remove listener
                                mRecyclerView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                );

            } else {
                // No results: hide header and list, show the empty message
                mSearchResultsHeader.setVisibility(View.GONE);
                // The grid is hidden so results from an earlier search are not left on screen.
                mRecyclerView.setVisibility(View.GONE);
                mNoSearchResults.setVisibility(View.VISIBLE);
            }
        }
    }
}
