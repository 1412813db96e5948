package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.activity.WebViewActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelSpaceItemDecoration;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.video.GridLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one package, fetched by its id: name, price, description, all of its channels and where
 * it can be bought. Nothing is bought in the app; the buy button opens the package's purchase page
 * (the URL the package data gives) in WebViewActivity.
 */
public class PackageDetailsActivity extends BaseActivity {
    private static final String TAG = PackageDetailsActivity.class.getName();
    /**
     * Int extra; without it the id stays 0 and package 0 is requested.
     */
    public static final String EXTRA_PACKAGE_ID = "package_id";

    private Api mApi;
    private int mPackageId = 0;
    /**
     * Set from the package data; null while unknown or when the package gives none, in which case
     * the buy button stays hidden.
     */
    private String mPurchaseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);

        mApi = Api.getInstance(getApplicationContext());

        mPackageId = getIntent().getIntExtra(EXTRA_PACKAGE_ID, 0);
        int selectedChannelId = getIntent().getIntExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, 0);
        String selectedChannelName = getIntent().getStringExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME);

        // Same breadcrumbs as the package chooser this screen was opened from.
        TextView breadcrumbsStart = (TextView) findViewById(R.id.breadcrumbs_start);
        TextView breadcrumbsMore = (TextView) findViewById(R.id.breadcrumbs_more);
        // A positive channel id means the chooser was opened for one channel, whose name goes into
        // the second breadcrumb.
        if (selectedChannelId > 0) {
            breadcrumbsStart.setText(R.string.channels);
            breadcrumbsMore.setText(getString(R.string.breadcrumb_packages, selectedChannelName));
        } else {
            breadcrumbsStart.setText(R.string.available_packages);
        }

        Button buyButton = (Button) findViewById(R.id.package_buy);
        // mPurchaseUrl is read at click time, so the URL comes from the latest loaded details.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PackageDetailsActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.ARG_URL, mPurchaseUrl);
                startActivity(intent);
            }
        });

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package chooser is still below this screen.
                finish();
            }
        });

        // On recreation the fragment manager restores the container itself.
        if (savedInstanceState == null) {
            LoadingFragment loadingFragment = LoadingFragment.newInstance(getString(R.string.loading_package_channels));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, loadingFragment);
            transaction.commitAllowingStateLoss();
        }

        // Runs on every creation, so after recreation the details are fetched again and replace
        // whatever fragment was restored.
        loadPackage();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged "Api:getPackage"; the tag has to match the one Api gives the
        // getPackage request.
        super.onDestroy();
        // Cancelled on destroy rather than on stop, so the details still arrive while the purchase
        // page is in front.
        mApi.cancelAll("Api:getPackage");
    }

    private void loadPackage() {
        mApi.getPackage(mPackageId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response arriving while the screen is finishing or destroyed is dropped, so no
                // fragment transaction runs on a dead activity.
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                try {
                    // Any other status shows the body's status, title and reason, e.g. "404. Not
                    // Found"; if one of these or "details" is missing, the JSON error is shown
                    // instead.
                    if (response.getInt("status") == 200) {
                        JSONObject jsonPackageDetails = response.getJSONObject("details");
                        showPackageDetails(jsonPackageDetails);
                    } else {
                        showErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, (!TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString());
                    showErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the finishing check, so late errors are still recorded.
                Log.e(TAG, (!TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : error.toString());
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                showErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
            }
        });
    }

    /**
     * Fills the details from the package JSON and replaces the loading fragment with them. "name"
     * and "price" are required; "description", "purchase_url", "has_subscription" and the three
     * channel groups may be missing.
     */
    private void showPackageDetails(JSONObject jsonPackageDetails) throws JSONException {
        TextView title = (TextView) findViewById(R.id.package_title);
        title.setText(jsonPackageDetails.getString("name"));

        TextView price = (TextView) findViewById(R.id.package_price);
        // String.valueOf of a double: 9.9 shows "9.9" and 10 shows "10.0", with no currency or
        // rounding.
        price.setText(String.valueOf(jsonPackageDetails.getDouble("price")));

        TextView description = (TextView) findViewById(R.id.package_description);
        if (jsonPackageDetails.has("description")) {
            description.setText(jsonPackageDetails.getString("description"));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // All channels of the package, live first, then catchup, then radio, as the chooser lists
        // them (there without its thumbnail limit).
        PackageChannelsAdapter channelsAdapter = new PackageChannelsAdapter(this);
        // Live and catchup channels use the "medium" image, radio the "small" one.
        addChannels(jsonPackageDetails, "live_channels", "medium", channelsAdapter);
        addChannels(jsonPackageDetails, "catchup_channels", "medium", channelsAdapter);
        addChannels(jsonPackageDetails, "radio_channels", "small", channelsAdapter);

        RecyclerView channels = (RecyclerView) findViewById(R.id.package_channels);
        channels.setLayoutManager(new GridLayoutManager(this, 6));
        channels.addItemDecoration(new ChannelSpaceItemDecoration((int) getResources().getDimension(R.dimen.package_channels_grid_spacing)));
        channels.setHasFixedSize(true);
        channels.setAdapter(channelsAdapter);

        // A missing flag counts as not subscribed.
        boolean hasSubscription = jsonPackageDetails.has("has_subscription") && jsonPackageDetails.getBoolean("has_subscription");
        // A JSON null read with getString comes back as the text "null", which the check below
        // treats like no URL.
        mPurchaseUrl = jsonPackageDetails.has("purchase_url") ? jsonPackageDetails.getString("purchase_url") : null;

        TextView subscribed = (TextView) findViewById(R.id.package_subscribed);
        TextView purchaseInstructions = (TextView) findViewById(R.id.package_purchase_instructions);
        Button buyButton = (Button) findViewById(R.id.package_buy);
        Button backButton = (Button) findViewById(R.id.back_button);

        // A subscription wins over a purchase URL: the buy button stays hidden even when a URL is
        // given.
        if (hasSubscription) {
            subscribed.setVisibility(View.VISIBLE);
            purchaseInstructions.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mPurchaseUrl) && !mPurchaseUrl.equals("null")) {
            // The page is named without its scheme, e.g. "shop.example/offers/3".
            purchaseInstructions.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package),
                    mPurchaseUrl.replaceFirst("^https?://", ""))));
            purchaseInstructions.setVisibility(View.VISIBLE);
            subscribed.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
        } else {
            // Cleared so the hidden button never carries an empty or "null" URL.
            mPurchaseUrl = null;
            subscribed.setVisibility(View.GONE);
            purchaseInstructions.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Removes whatever sits in the container, the loading fragment or one restored after
        // recreation.
        Fragment loadingFragment = fragmentManager.findFragmentById(R.id.container);
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
        }

        LinearLayout packageDetails = (LinearLayout) findViewById(R.id.package_details);
        packageDetails.setVisibility(View.VISIBLE);

        // Focus starts on the one action that leads on, so key navigation has a starting view.
        if (buyButton.getVisibility() == View.VISIBLE) {
            buyButton.requestFocus();
        } else {
            backButton.requestFocus();
        }
    }

    /**
     * Adds the channels of one group ("live_channels", ...) to the adapter. A channel without
     * stb_number uses its id as the displayed number.
     */
    private void addChannels(JSONObject jsonPackageDetails, String group, String imageSize, PackageChannelsAdapter adapter) throws JSONException {
        if (!jsonPackageDetails.has(group)) {
            return;
        }

        // Each entry needs "name", "id" and "img" with the given size; one missing fails the whole
        // load with the JSON error.
        JSONArray jsonChannels = jsonPackageDetails.getJSONArray(group);
        for (int i = 0; i < jsonChannels.length(); i++) {
            JSONObject jsonChannel = jsonChannels.getJSONObject(i);
            int number;
            try {
                // getInt also throws when the value is present but not convertible to a number,
                // which takes the id fallback as well.
                number = jsonChannel.getInt("stb_number");
            } catch (JSONException e) {
                // stb_number param not found, fall back to the id
                number = jsonChannel.getInt("id");
            }
            Channel channel = new Channel(number, jsonChannel.getString("name"));
            channel.setId(jsonChannel.getInt("id"));
            channel.setImageUrl(jsonChannel.getJSONObject("img").getString(imageSize));
            adapter.addItem(channel);
        }
    }

    /**
     * Shows the error in place of the loading fragment; the details stay hidden.
     */
    private void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss lets this run after the state was saved, at the cost of the
        // change being lost on restore.
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commitAllowingStateLoss();
        // The fragment has to be attached before its default button action can be set.
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }
}
