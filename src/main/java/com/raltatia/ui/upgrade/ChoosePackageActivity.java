/*
 * Loads the purchasable packages, then each package's channel thumbnails, and shows them through
 * ChoosePackageFragment. onCreate shows a loading fragment and calls loadPackages. loadPackages
 * requests the package list, filtered by channel when the intent carried a channel id, and fills
 * mPackages. When the list is not empty it starts one loadPackageDetails request per package. Each
 * detail reply adds up to a resource-defined number of channels to its package and bumps
 * mLoadedPackageDetails, and the reply that brings that count to the list size swaps in the
 * fragment, which reads the same list through getPackages. A non-200 status, malformed JSON or a
 * network failure replaces the container content with the one shared ErrorFragment.
 */
package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePackageActivity extends BaseActivity{
    private static final String TAG = ChoosePackageActivity.class.getName();
    private Api mApi;
    /**
     * Filled in place by loadPackages and handed out by reference through getPackages, so the
     * fragment sees both the entries and the channels that detail replies later add to them.
     */
    private List<com.raltatia.ui.model.Package> mPackages = new ArrayList<>();
    /**
     * Created on the first error and then reused; after that, getErrorFragment only updates its
     * title and message.
     */
    private com.raltatia.ui.fragment.ErrorFragment mErrorFragment;
    /**
     * Counts detail replies that came back with status 200; it is compared against
     * mPackages.size() to tell when every package has its channels.
     */
    private int mLoadedPackageDetails = 0;
    /**
     * Zero, the intent default, means no channel or video context. Only values above zero change
     * the breadcrumbs, the request used, the fragment title and the extras forwarded to
     * PackageDetailsActivity.
     */
    private int mSelectedChannelId = 0;
    private int mSelectedVideoId = 0;
    private String mSelectedChannelName = "";
    /**
     * Extra keys read here in onCreate and passed on unchanged to PackageDetailsActivity by
     * onPackageSelected.
     */
    public static final String EXTRA_SELECTED_CHANNEL_ID = "selected_channel_id";
    public static final String EXTRA_SELECTED_CHANNEL_NAME = "selected_channel_name";
    public static final String EXTRA_SELECTED_VIDEO_ID = "selected_video_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package);

        mApi = Api.getInstance(getApplicationContext());

        LoadingFragment loadingFragment;
        FragmentTransaction transaction;

        // Only on a fresh start: after recreation the fragment manager restores whatever fragment
        // was showing, while loadPackages below still runs again.
        if (savedInstanceState==null) {
            loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_packages));
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, loadingFragment);
            transaction.commitAllowingStateLoss();
        }

        mSelectedChannelId = getIntent().getIntExtra(EXTRA_SELECTED_CHANNEL_ID, 0);
        // May be null if the caller sent no name; it is only shown when the channel id is above
        // zero.
        mSelectedChannelName = getIntent().getStringExtra(EXTRA_SELECTED_CHANNEL_NAME);

        mSelectedVideoId = getIntent().getIntExtra(EXTRA_SELECTED_VIDEO_ID, 0);

        TextView breadcrumbs_start = (TextView) findViewById(R.id.breadcrumbs_start);
        TextView breadcrumbs_more = (TextView) findViewById(R.id.breadcrumbs_more);

        // With a channel, the trail reads channels followed by that channel's packages; without
        // one it shows only the available-packages label.
        if (mSelectedChannelId > 0) {
            breadcrumbs_start.setText(R.string.channels);
            breadcrumbs_more.setText(getString(R.string.breadcrumb_packages, mSelectedChannelName));
        }
        else {
            breadcrumbs_start.setText(R.string.available_packages);
        }

        loadPackages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending package list requests so their callbacks do not replace fragments after
        // the activity is gone. Per-package detail requests are not cancelled by this tag.
        mApi.cancelAll("Api:getPackages");
    }

    /**
     * Returns the live list, not a copy, and ChoosePackageFragment keeps this reference.
     */
    public List<com.raltatia.ui.model.Package> getPackages() {
        return mPackages;
    }

    /**
     * Requests the package list and, on success, parses each plan into mPackages before starting
     * the per-package detail requests. Any earlier list request is cancelled first, so only one
     * reply feeds the list.
     */
    private void loadPackages() {
        mApi.cancelAll("Api:getPackages");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("status") == 200) {

                        JSONArray jsonArray = response.getJSONArray("plans");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            com.raltatia.ui.model.Package aPackage = new com.raltatia.ui.model.Package();
                            // Every field is read with a required getter, so a missing or mistyped
                            // key throws JSONException and ends in the JSON error screen.
                            aPackage.setId(jsonObject.getInt("id"));
                            aPackage.setName(jsonObject.getString("name"));
                            aPackage.setDescription(jsonObject.getString("description"));
                            aPackage.setPrice(jsonObject.getDouble("price"));
                            aPackage.setHasSubscription(jsonObject.getBoolean("has_subscription"));
                            mPackages.add(aPackage);
                        }

                        // An empty plans array means there is nothing to buy, so no detail
                        // requests are made and the error screen is shown instead.
                        if (mPackages.size() == 0) {

                            ErrorFragment errorFragment = getErrorFragment("Content not available for purchase", "");
                            showErrorFragment(errorFragment);
                            errorFragment.setButtonDefaultAction();

                        } else {

                            // Swaps to a second loading message while channel details load; the
                            // package screen only appears once the last detail reply arrives.
                            LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_package_channels));
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, loadingFragment);
                            transaction.commitAllowingStateLoss();

                            // All requests go out at once and may reply in any order; each reply
                            // only changes its own package object.
                            for (com.raltatia.ui.model.Package aPackage : mPackages) {
                                loadPackageDetails(aPackage);
                            }
                        }

                    } else {

                        // Shows the status and title together with the reason as the message; for
                        // example, status 404 with title "Not Found" gives the title "404. Not
                        // Found".
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                    }

                } catch (JSONException e) {

                    // Falls back to toString when the exception has no message, so the log line is
                    // never empty.
                    Log.e(TAG, (!TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString());

                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, (!TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : error.toString());

                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        };

        // A channel id above zero limits the list to packages that carry that channel.
        if (mSelectedChannelId>0) {
            mApi.getPackagesFilteredByChannelId(mSelectedChannelId, listener, errorListener);
        }
        else {
            mApi.getPackages(listener, errorListener);
        }
    }

    /**
     * Fetches one package's details and appends channel entries to it: live first, then catch-up,
     * then radio, stopping once the package holds maxPackageChannels. Only a status 200 reply
     * counts toward mLoadedPackageDetails.
     */
    private void loadPackageDetails(final com.raltatia.ui.model.Package aPackage) {

        // Upper bound on channel thumbnails per package. For example, with 8, five live and six
        // catch-up channels give all five live plus the first three catch-up, and radio is
        // skipped.
        final int maxPackageChannels = getResources().getInteger(R.integer.package_channels_thumbs_limit);

        mApi.getPackage(aPackage.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply for an activity already destroyed (turned or closed) is dropped.
                if (isDestroyed()) {
                    return;
                }

                try {

                    if (response.getInt("status") == 200) {

                        // get package details
                        JSONObject jsonPackageDetails = response.getJSONObject("details");

                        // Each channel group is optional; a missing key just contributes no
                        // channels.
                        if (jsonPackageDetails.has("live_channels")) {

                            // get live channels
                            JSONArray jsonPackageLiveChannels = jsonPackageDetails.getJSONArray("live_channels");

                            for (int j = 0; j < jsonPackageLiveChannels.length(); j++) {
                                JSONObject jsonPackageLiveChannel = jsonPackageLiveChannels.getJSONObject(j);
                                int number;
                                // getInt throws when stb_number is absent or not a number, so the
                                // channel id is used as its number instead.
                                try {
                                    // check the 'stb_number' parameter
                                    number = jsonPackageLiveChannel.getInt("stb_number");
                                } catch (JSONException e) {
                                    // stb_number param not found, fall back to the id
                                    number = jsonPackageLiveChannel.getInt("id");
                                }
                                Channel channel = new Channel(number, jsonPackageLiveChannel.getString("name"));
                                channel.setId(jsonPackageLiveChannel.getInt("id"));
                                // Live channels use the medium image, and both the img object and
                                // its medium entry are required.
                                JSONObject image = jsonPackageLiveChannel.getJSONObject("img");
                                channel.setImageUrl(image.getString("medium"));
                                aPackage.getChannels().add(channel);
                                // The equality check stops the loop exactly at the limit, so the
                                // later groups see a full list and are skipped.
                                if (aPackage.getChannels().size() == maxPackageChannels) {
                                    break;
                                }
                            }
                            // get live channels -- END

                        }

                        // Catch-up channels only fill slots left over after the live ones.
                        if (aPackage.getChannels().size() < maxPackageChannels) {

                            if (jsonPackageDetails.has("catchup_channels")) {

                                // get catchup channels
                                JSONArray jsonPackageCatchupChannels = jsonPackageDetails.getJSONArray("catchup_channels");

                                for (int j = 0; j < jsonPackageCatchupChannels.length(); j++) {
                                    JSONObject jsonPackageCatchupChannel = jsonPackageCatchupChannels.getJSONObject(j);
                                    int number;
                                    try {
                                        // check the 'stb_number' parameter
                                        number = jsonPackageCatchupChannel.getInt("stb_number");
                                    } catch (JSONException e) {
                                        // stb_number param not found, fall back to the id
                                        number = jsonPackageCatchupChannel.getInt("id");
                                    }
                                    Channel channel = new Channel(number, jsonPackageCatchupChannel.getString("name"));
                                    channel.setId(jsonPackageCatchupChannel.getInt("id"));
                                    JSONObject image = jsonPackageCatchupChannel.getJSONObject("img");
                                    channel.setImageUrl(image.getString("medium"));
                                    aPackage.getChannels().add(channel);
                                    if (aPackage.getChannels().size() == maxPackageChannels) {
                                        break;
                                    }
                                }
                                // get catchup channels -- END

                            }

                        }

                        // Radio channels fill whatever is still free after live and catch-up.
                        if (aPackage.getChannels().size() < maxPackageChannels) {

                            if (jsonPackageDetails.has("radio_channels")) {

                                // get radio channels
                                JSONArray jsonPackageRadioChannels = jsonPackageDetails.getJSONArray("radio_channels");

                                for (int j = 0; j < jsonPackageRadioChannels.length(); j++){
                                    JSONObject jsonPackageRadioChannel = jsonPackageRadioChannels.getJSONObject(j);
                                    int number;
                                    try {
                                        // check the 'stb_number' parameter
                                        number = jsonPackageRadioChannel.getInt("stb_number");
                                    } catch (JSONException e){
                                        // stb_number param not found, fall back to the id
                                        number = jsonPackageRadioChannel.getInt("id");
                                    }
                                    Channel channel = new Channel(number, jsonPackageRadioChannel.getString("name"));
                                    channel.setId(jsonPackageRadioChannel.getInt("id"));
                                    JSONObject image = jsonPackageRadioChannel.getJSONObject("img");
                                    // Radio entries use the small image rather than medium.
                                    channel.setImageUrl(image.getString("small"));
                                    aPackage.getChannels().add(channel);
                                    if (aPackage.getChannels().size() == maxPackageChannels) {
                                        break;
                                    }
                                }
                                // get radio channels -- END

                            }

                        }

                        // show the packages once all details are loaded
                        mLoadedPackageDetails++;

                        // Fires on the reply that brings the count up to the number of packages.
                        // With three packages, for example, the third successful reply shows the
                        // fragment, whichever package it belongs to.
                        if (mLoadedPackageDetails >= mPackages.size()) {

                            ChoosePackageFragment choosePackageFragment = ChoosePackageFragment.newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                            transaction.replace(R.id.container, choosePackageFragment);
                            transaction.commitAllowingStateLoss();
                        }


                    } else {

                        ErrorFragment errorFragment = getErrorFragment(response.getString("status")+". "+response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                    }

                } catch (JSONException e) {

                    Log.e(TAG, (!TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString());

                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The failure is logged even when the activity is already destroyed; only the
                // screen update is skipped.
                Log.e(TAG, (!TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : error.toString());
                if (isDestroyed()) {
                    return;
                }

                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        });
    }


    /**
     * Every error goes through this same ErrorFragment instance, so a second failure updates the
     * shown text instead of adding another fragment.
     */
    private ErrorFragment getErrorFragment(String title, CharSequence message) {

        if (mErrorFragment == null) {

            mErrorFragment = ErrorFragment.newInstance(title, message);

        } else {

            mErrorFragment.setTitle(title);
            mErrorFragment.setMessage(message);
        }

        return mErrorFragment;
    }


    private void showErrorFragment(ErrorFragment errorFragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commitAllowingStateLoss();
        // Runs the replace right away, so the error fragment is in place before callers go on to
        // call setButtonDefaultAction on it.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Opens PackageDetailsActivity for the chosen package; the fragment's item click listener
     * calls it. Channel and video context are forwarded only when above zero, so the details
     * screen gets the same context this activity received.
     */
    public void onPackageSelected(com.raltatia.ui.model.Package selectedPackage) {

        Intent packageDetails = new Intent(this, PackageDetailsActivity.class);
        packageDetails.putExtra("package_id", selectedPackage.getId());
        if (mSelectedChannelId>0) {
            packageDetails.putExtra(EXTRA_SELECTED_CHANNEL_ID, mSelectedChannelId);
            packageDetails.putExtra(EXTRA_SELECTED_CHANNEL_NAME, mSelectedChannelName);
        }
        if (mSelectedVideoId>0){
            packageDetails.putExtra(EXTRA_SELECTED_VIDEO_ID, mSelectedVideoId);
        }
        startActivity(packageDetails);
    }

    public int getSelectedChannelId() { return mSelectedChannelId; }

    public int getSelectedVideoId(){ return mSelectedVideoId; }
}
