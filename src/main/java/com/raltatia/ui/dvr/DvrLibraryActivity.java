/*
 * Loads the user's DVR recordings from the backend into the shared DvrProvider, then shows one of
 * three screens in the single container: an empty-library message, the details of one recording,
 * or the tabbed library grid. onCreate puts up a loading view and starts the request. The success
 * callback fills the provider, stores the storage limit in DvrUsage and calls renderContent, while
 * the error callback shows an error screen instead. The launch extras (selected item id and tab)
 * and the failed-request flag gathered while parsing decide what renderContent shows.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvrLibraryActivity extends BaseActivity implements OnErrorAwareListener {
    private static final String TAG = DvrLibraryActivity.class.getName();

    public static final String ARG_SELECTED_ITEM_ID = "selected_dvr_item_id";
    public static final String ARG_SELECTED_TAB = "selected_tab";

    /**
     * Process-wide store of recordings; this activity clears and refills it, and the fragments it
     * opens read the same map.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();

    private Api mApi;
    /**
     * Set to true when any parsed recording has status FAILED and never reset here; it decides
     * whether the grid offers its failed tab.
     */
    private boolean mHasFailedRequests = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance(getApplicationContext());
        setContentView(R.layout.activity_fragment);
        //show loading view
        LoadingFragment fragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_dvr_files_list));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        loadDvrFiles();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any in-flight list request tagged "Api:getDvrFiles" once the activity is gone, so
        // a user who leaves and comes back still gets the list.
        mApi.cancelAll("Api:getDvrFiles");
    }


    private void loadDvrFiles() {
        // Emptying the provider first means the map holds only this response's results, not
        // entries left from an earlier load.
        mDvrProvider.clear();
        mApi.getDvrFiles(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == HttpURLConnection.HTTP_OK) {
                                Map<Integer, Dvr> requests = mDvrProvider.getRequests();
                                JSONArray results = response.getJSONArray("results");
                                for (int i = 0; i < results.length(); i++) {
                                    try {
                                        Dvr dvr = ApiHelper.getDvrFromJson(results.getJSONObject(i), true);
                                        // Keyed by event id, so two results for the same event
                                        // leave only the later one. A result that fails to parse
                                        // is logged and skipped without stopping the loop.
                                        requests.put(dvr.getEvent().getId(), dvr);
                                        if(dvr.getStatus().equals(DvrStatus.FAILED))
                                            mHasFailedRequests = true;

                                    } catch (JSONException e) {
                                        Log.e(TAG, "Skipped loading DVR: " + e.toString());
                                    }
                                }

                                // A missing "usage" object or "limit" field throws into the outer
                                // catch. Recordings already put in the map stay there, and
                                // renderContent still runs.
                                JSONObject usage = response.getJSONObject("usage");
                                DvrUsage dvrUsage = DvrUsage.getInstance(DvrLibraryActivity.this);
                                dvrUsage.setTotal(usage.getInt("limit"));
                            } else {
                                Log.e(TAG, "Failed to load DVR requests: received HTTPS status code " + response.getString("status"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load DVR requests: " + e.toString());
                        }

                        // Runs after success, after a non-OK status and after a parse error alike,
                        // so each of these ends on whichever screen the current map selects. An
                        // empty map gives the empty-library screen.
                        renderContent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Logs the message when there is one, otherwise falls back to the error's
                        // toString.
                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                        String title = getResources().getString(R.string.communication_error_title);
                        String details = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(title, details);
                    }
                }
        );

    }

    /**
     * Chooses the screen from the loaded map and the launch intent. An empty map gives a message
     * whose button opens the channel guide. A positive ARG_SELECTED_ITEM_ID opens that recording's
     * details. Otherwise the grid opens on ARG_SELECTED_TAB, or on READY when that extra is
     * absent.
     */
    private void renderContent() {
        if(mDvrProvider.getRequests().isEmpty()) {
            ErrorFragment fragment = ErrorFragment.newInstance(
                    getResources().getString(R.string.dvr_empty_library_title),
                    getResources().getString(R.string.dvr_empty_library_message)
            );
            fragment.setButtonText(getResources().getString(R.string.button_open_channel_guide));
            fragment.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DvrLibraryActivity.this, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    startActivity(intent);
                }
            });

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commitAllowingStateLoss();
        } else {
            // 0 is the default when the extra is missing, so only ids above zero count as a
            // request for details; with id 7, the details fragment for 7 replaces the loader.
            int selectedItemId = getIntent().getIntExtra(ARG_SELECTED_ITEM_ID, 0);
            if(selectedItemId > 0) {
                DvrItemDetailsFragment fragment = DvrItemDetailsFragment.newInstance(selectedItemId);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.commitAllowingStateLoss();
            } else {
                DvrStatus selectedTab = (DvrStatus) getIntent().getSerializableExtra(ARG_SELECTED_TAB);
                DvrLibraryActivityFragment fragment =
                        DvrLibraryActivityFragment.newInstance(
                                mHasFailedRequests,
                                (selectedTab == null ? DvrStatus.READY : selectedTab)
                        );
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void showErrorFragment(String title, CharSequence details) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, details);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, errorFragment);
        ft.commitAllowingStateLoss();
        // Runs the commit immediately, so the error fragment is attached before
        // setButtonDefaultAction is called on it.
        fm.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    public boolean hasFailedRequests() { return mHasFailedRequests; }
}
