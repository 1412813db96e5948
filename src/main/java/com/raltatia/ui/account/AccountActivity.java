/*
 * Shows the signed-in user's account screen: profile header, logout, app version, and two tabs
 * that swap a subscriptions list or a devices list into the container. onCreate fires the account
 * details request, and only once that succeeds with status 200 does it load the tab chosen by the
 * launch extra. Each tab load shows a loading fragment, cancels any pending tab request by tag,
 * fetches and parses JSON into the activity's lists, then swaps in a fragment that reads those
 * lists back through the public getters. Loaded flags cache each tab's data, so switching tabs
 * again reuses the lists instead of refetching.
 */
package com.raltatia.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Device;
import com.raltatia.ui.model.Package;
import com.raltatia.ui.welcome.WelcomeActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network callback checks isDestroyed or isFinishing before touching the UI, because a
 * Volley response can arrive after the screen has gone.
 */
public class AccountActivity extends BaseActivity {
    private static final String TAG = AccountActivity.class.getName();

    /**
     * Intent extra key selecting the tab shown first; any missing or unknown value falls back to
     * subscriptions.
     */
    public static final String INITIAL_FRAGMENT = "INITIAL_FRAGMENT";
    public static final int INITIAL_FRAGMENT_SUBSCRIPTIONS = 0x101;
    public static final int INITIAL_FRAGMENT_DEVICES = 0x102;

    /**
     * Assigned in onCreate and used by onDestroy and both tab loaders, so those must not run
     * before onCreate has set it.
     */
    private Api mApi;

    /**
     * Set only after a whole subscriptions response parses, so a failed or partial parse refetches
     * on the next tab click.
     */
    private boolean mSubscriptionsLoaded = false;
    /**
     * Filled by loadSubscriptionDetails and handed by reference to AccountSubscriptionsFragment
     * through getSubscriptionItems.
     */
    private final List<Package> mSubscriptionItems = new ArrayList<>();

    private boolean mDevicesLoaded = false;
    /**
     * Allowed device count from the "allowed" field; stays at its last value, 0 at first, when a
     * response omits it.
     */
    private int mTotalDevices = 0;
    private final List<Device> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
        tabs.setVisibility(View.VISIBLE);

        final TextView tabSubscriptions = (TextView) findViewById(R.id.tab_subscription);
        final TextView tabDevices = (TextView) findViewById(R.id.tab_devices);

        // Tab clicks flip the selected state and load that tab's data, which comes from cache if
        // it was already fetched.
        tabSubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSubscriptions.setSelected(true);
                tabDevices.setSelected(false);
                loadSubscriptionDetails();
            }
        });

        tabDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSubscriptions.setSelected(false);
                tabDevices.setSelected(true);
                loadDevices();
            }
        });

        // Only the tab highlight is set here; the matching content loads later, inside the account
        // details success handler.
        int intialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_SUBSCRIPTIONS);
        switch (intialFragment) {
            case INITIAL_FRAGMENT_DEVICES: {
                tabSubscriptions.setSelected(false);
                tabDevices.setSelected(true);
                break;
            }
            case INITIAL_FRAGMENT_SUBSCRIPTIONS:
            default: {
                tabSubscriptions.setSelected(true);
                tabDevices.setSelected(false);
                break;
            }
        }

        final CircleImageView thumbImageView = (CircleImageView) findViewById(R.id.thumb);
        final TextView nameTextView = (TextView) findViewById(R.id.name);
        final TextView emailTextView = (TextView) findViewById(R.id.email);

        final Button logoutButton = (Button) findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout asks for confirmation first; only the positive button resets settings and
                // calls the server.
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                builder.setTitle(R.string.logout_confirm);
                builder.setMessage(R.string.logout_confirm_details);
                builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog can outlive the activity, so a click after the screen is
                        // finishing does nothing.
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }

                        ((MyApplication)getApplication()).resetSettings();

                        Utils.logout(AccountActivity.this, true, new Utils.OnLogoutNotified() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Toast.makeText(AccountActivity.this, getString(R.string.logout_successful), Toast.LENGTH_LONG).show();
                                Intent welcomeIntent = new Intent(AccountActivity.this, WelcomeActivity.class);
                                // NEW_TASK with CLEAR_TASK starts the welcome screen in a fresh
                                // task, removing this activity and the rest of the back stack.
                                welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                AccountActivity.this.startActivity(welcomeIntent);
                            }

                            @Override
                            public void onFailure(VolleyError error) {
                                // On failure only a toast is shown and the user stays on this
                                // screen, although settings were already reset above.
                                Toast.makeText(AccountActivity.this, R.string.communication_error_details, Toast.LENGTH_SHORT).show();
                            }

                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        mApi = Api.getInstance(getApplicationContext());
        // The profile request drives the whole screen: success fills the header and loads the
        // first tab, while any failure sends the user to the welcome screen.
        mApi.getAccountDetails(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                try {
                    if (response.getInt("status") == 200) {
                        JSONObject me = response.getJSONObject("me");
                        // The image URL sits under me.img.medium; if either key is missing a
                        // JSONException is thrown and the catch below handles it.
                        String thumb = me.getJSONObject("img").getString("medium");

                        Glide.with(AccountActivity.this)
                                .load(thumb)
                                .centerCrop()
                                .into(thumbImageView);

                        String firstname = me.getString("firstname");
                        String lastname = me.getString("lastname");
                        String username = me.getString("username");
                        String email = me.getString("email");

                        // The name line falls back to the bare username only when both names are
                        // empty; for firstname "Ana", lastname "" and username "ana1" the else
                        // branch gives "Ana  (ana1)" with two spaces.
                        if (firstname.isEmpty() && lastname.isEmpty()) {
                            String title = username;
                            nameTextView.setText(title);
                        } else {
                            String title = firstname + " " + lastname + " (" + username + ")";
                            nameTextView.setText(title);
                        }

                        nameTextView.setSelected(true);

                        emailTextView.setText(email);
                        emailTextView.setSelected(true);

                        logoutButton.setVisibility(View.VISIBLE);
                        // Focus moves to the now visible logout button so key or remote navigation
                        // starts there.
                        logoutButton.requestFocus();

                        // The extra is read again to load the content of the tab highlighted in
                        // onCreate.
                        int intialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_SUBSCRIPTIONS);
                        switch(intialFragment) {
                            case INITIAL_FRAGMENT_DEVICES: {
                                loadDevices();
                                break;
                            }
                            case INITIAL_FRAGMENT_SUBSCRIPTIONS:
                            default: {
                                loadSubscriptionDetails();
                                break;
                            }
                        }
                    } else {
                        // A non-200 status shows the server's reason; if "reason" is missing,
                        // getString throws first and the catch shows the JSON error toast instead.
                        Toast.makeText(
                                AccountActivity.this,
                                String.format(
                                        getResources().getString(R.string.load_account_details_failed),
                                        response.getString("reason")), Toast.LENGTH_LONG).show();

                        // The welcome screen is started without finishing this activity, so it
                        // remains on the back stack beneath it.
                        Intent returnIntent = new Intent(AccountActivity.this, WelcomeActivity.class);
                        AccountActivity.this.startActivity(returnIntent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(
                            AccountActivity.this,
                            String.format(
                                    getResources().getString(R.string.load_account_details_failed),
                                    getResources().getString(R.string.json_error_message)), Toast.LENGTH_LONG).show();

                    Intent welcomeIntent = new Intent(AccountActivity.this, WelcomeActivity.class);
                    AccountActivity.this.startActivity(welcomeIntent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is logged before the lifecycle check, so failures are recorded even
                // after the screen is gone.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                Toast.makeText(
                        AccountActivity.this,
                        String.format(
                                getResources().getString(R.string.load_account_details_failed),
                                getResources().getString(R.string.communication_error_details)), Toast.LENGTH_LONG).show();

                Intent returnIntent = new Intent(AccountActivity.this, WelcomeActivity.class);
                AccountActivity.this.startActivity(returnIntent);
            }
        });

        // The version label is the app name plus " v" and the versionName; if the package lookup
        // fails, just the app name is shown.
        String versionString = getString(R.string.app_name);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString += " v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* nothing we can do about this */
        }
        TextView versionTextView = (TextView) findViewById(R.id.app_name_version);
        versionTextView.setText(versionString);
        versionTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // History is cleared on every resume, including the first one after onCreate.
        History.getInstance(this).clearHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending tab requests are cancelled by tag so their responses are not handled once the
        // screen is gone.
        mApi.cancelAll("Api:getSubscriptionDetails");
        // Only the two tab tags are cancelled here; the account details request depends on its
        // listeners' isDestroyed checks.
        mApi.cancelAll("Api:getDevices");
    }

    /**
     * Returns the live list rather than a copy, so a fragment sees whatever the last successful
     * load put in it.
     */
    public List<Package> getSubscriptionItems() {
        return mSubscriptionItems;
    }

    public List<Device> getDevices() {
        return mDevices;
    }

    /**
     * Total allowed devices as last reported by the server, or 0 if none has been received.
     */
    public int getTotalDevices() {
        return mTotalDevices;
    }

    /**
     * Counts only devices marked IN_USE; with three devices of which two are "in use", this
     * returns 2.
     */
    public int getInUseDevicesCount() {
        int inUseCount = 0;
        for (Device device : mDevices) {
            if (device.getUsedStatus() == Device.UsedStatus.IN_USE) {
                inUseCount += 1;
            }
        }

        return inUseCount;
    }

    /**
     * A fresh LoadingFragment is built on every call and configured to show only the message,
     * without logo or tagline.
     */
    protected void showLoadingFragment(String message) {
        LoadingFragment fragment = LoadingFragment.newInstance(message);
        fragment.setMessage(message);
        fragment.setLogoHidden(true);
        fragment.setTaglineHidden(true);
        fragment.setAlternateMessage(true);

        if (!fragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss();
            // Executing pending transactions at once puts the loading screen in place
            // synchronously, before the caller starts its request.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    protected void showLoadingFragment(int resourceId) {
        String message = getString(resourceId);
        showLoadingFragment(message);
    }

    /**
     * When data is cached and no reload is forced, the stored list is shown straight away with no
     * network call.
     */
    private void loadSubscriptionDetails(boolean forceReload) {
        if (mSubscriptionsLoaded && !forceReload) {
            loadAccountSubscriptionsFragment();
            return;
        }

        showLoadingFragment(getString(R.string.loading_subscription_details));

        // Both tab tags are cancelled so that a late response for the other tab cannot replace
        // this tab's content in the container.
        mApi.cancelAll("Api:getSubscriptionDetails");
        mApi.cancelAll("Api:getDevices");

        mApi.getSubscriptionDetails(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                try {
                    if (response.getInt("status") == 200) {
                        // Clearing happens only after a 200 status, so an error status leaves the
                        // previous list intact.
                        mSubscriptionItems.clear();
                        // A missing "subscriptions" object leaves an empty list, which still
                        // counts as loaded.
                        if (response.has("subscriptions")) {
                            JSONObject subscriptions = response.getJSONObject("subscriptions");

                            if (subscriptions.has("web")) {
                                JSONArray packages = subscriptions.getJSONArray("web");
                                // Items are appended to the list cleared above, so a reload
                                // after a failed parse does not list them twice.
                                for (int nItem = 0; nItem < packages.length(); ++nItem) {
                                    JSONObject jsonPackage = packages.getJSONObject(nItem);

                                    Package curPackage = new Package();
                                    curPackage.setId(jsonPackage.getInt("id"));
                                    curPackage.setName(jsonPackage.getString("name"));
                                    curPackage.setPrice(jsonPackage.getDouble("price"));
                                    // "web" entries are stored as GROUP and "premium" entries as
                                    // CHANNEL, both in one list with web entries first.
                                    curPackage.setType(Package.Type.GROUP);
                                    curPackage.setThumb(jsonPackage.getString("thumb"));

                                    // Without "meta", recurring, period and length keep whatever
                                    // defaults Package gives them.
                                    if (jsonPackage.has("meta")) {
                                        JSONObject meta = jsonPackage.getJSONObject("meta");
                                        curPackage.setRecurring(meta.getBoolean("recurring"));

                                        String period = meta.getString("period");
                                        // Only the exact string "day" maps to DAY; any other
                                        // value, such as "week", becomes MONTH.
                                        if (period.equals("day")) {
                                            curPackage.setPeriod(Package.Period.DAY);
                                        } else {
                                            curPackage.setPeriod(Package.Period.MONTH);
                                        }

                                        curPackage.setLength(meta.getInt("length"));
                                    }

                                    mSubscriptionItems.add(curPackage);
                                }
                            }

                            if (subscriptions.has("premium")) {
                                JSONArray channels = subscriptions.getJSONArray("premium");
                                for (int nItem = 0; nItem < channels.length(); ++nItem) {
                                    JSONObject jsonPackage = channels.getJSONObject(nItem);

                                    Package curPackage = new Package();
                                    curPackage.setId(jsonPackage.getInt("id"));
                                    curPackage.setName(jsonPackage.getString("name"));
                                    curPackage.setPrice(jsonPackage.getDouble("price"));
                                    curPackage.setType(Package.Type.CHANNEL);
                                    curPackage.setThumb(jsonPackage.getString("thumb"));

                                    if (jsonPackage.has("meta")) {
                                        JSONObject meta = jsonPackage.getJSONObject("meta");
                                        curPackage.setRecurring(meta.getBoolean("recurring"));

                                        String period = meta.getString("period");
                                        if (period.equals("day")) {
                                            curPackage.setPeriod(Package.Period.DAY);
                                        } else {
                                            curPackage.setPeriod(Package.Period.MONTH);
                                        }

                                        curPackage.setLength(meta.getInt("length"));
                                    }

                                    mSubscriptionItems.add(curPackage);
                                }
                            }
                        }

                        // Reached only if every entry parsed, because a JSONException skips
                        // straight to the catch block.
                        mSubscriptionsLoaded = true;

                        loadAccountSubscriptionsFragment();
                    } else {
                        // On a non-200 status only a toast is shown and the loading fragment stays
                        // in the container.
                        Toast.makeText(
                                AccountActivity.this,
                                String.format(
                                        getResources().getString(R.string.load_subscription_details_failed),
                                        response.getString("reason")), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(
                            AccountActivity.this,
                            String.format(
                                    getResources().getString(R.string.load_subscription_details_failed),
                                    getResources().getString(R.string.json_error_message)), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                Toast.makeText(
                        AccountActivity.this,
                        String.format(
                                getResources().getString(R.string.load_subscription_details_failed),
                                getResources().getString(R.string.communication_error_details)), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Default entry point, which uses cached data whenever it exists.
     */
    private void loadSubscriptionDetails() {
        loadSubscriptionDetails(false);
    }

    /**
     * Each call creates a new fragment that reads the activity's list in onViewCreated, so it must
     * come after the list is filled.
     */
    private void loadAccountSubscriptionsFragment() {
        AccountSubscriptionsFragment fragment = AccountSubscriptionsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Mirrors loadSubscriptionDetails for the devices tab, with the same cache flag, tag
     * cancelling and error handling.
     */
    private void loadDevices(boolean forceReload) {
        if (mDevicesLoaded && !forceReload) {
            loadAccountDevicesFragment();
            return;
        }

        showLoadingFragment("Loading devices ...");

        mApi.cancelAll("Api:getSubscriptionDetails");
        mApi.cancelAll("Api:getDevices");

        mApi.getDevices(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                try {
                    if (response.getInt("status") == 200) {
                        mDevices.clear();
                        if (response.has("devices")) {
                            JSONArray devices = response.getJSONArray("devices");
                            // Devices are appended to mDevices, cleared above, so a reload does
                            // not duplicate them.
                            for (int nItem = 0; nItem < devices.length(); ++nItem) {
                                JSONObject jsonDevice = devices.getJSONObject(nItem);

                                Device device = new Device();
                                device.setId(jsonDevice.getString("id"));
                                device.setName(jsonDevice.getString("name"));

                                if (jsonDevice.has("serial_number")) {
                                    String serialNumber = jsonDevice.getString("serial_number");
                                    // With org.json, a JSON null comes back from getString as the
                                    // text "null", so that value and empty strings leave the
                                    // serial number unset.
                                    if (serialNumber != null && !serialNumber.isEmpty() && !serialNumber.equals("null")) {
                                        device.setSerialNumber(serialNumber);
                                    }
                                }

                                device.setType(jsonDevice.getString("type"));
                                device.setUpdated(jsonDevice.getInt("updated"));

                                // Only the exact value "in use" counts as IN_USE; a missing field
                                // or any other text gives NOT_IN_USE.
                                if (jsonDevice.has("used_status") && jsonDevice.getString("used_status").equals("in use")) {
                                    device.setUsedStatus(Device.UsedStatus.IN_USE);
                                } else {
                                    device.setUsedStatus(Device.UsedStatus.NOT_IN_USE);
                                }

                                mDevices.add(device);
                            }
                        }

                        // Read after the device list so a missing "allowed" keeps the previous
                        // total while the list is still refreshed.
                        if (response.has("allowed")) {
                            mTotalDevices = response.getInt("allowed");
                        }

                        // Set only when the whole response parsed, so a JSONException leaves the
                        // flag unchanged and allows a retry.
                        mDevicesLoaded = true;

                        loadAccountDevicesFragment();
                    } else {
                        Toast.makeText(
                                AccountActivity.this,
                                String.format(
                                        getResources().getString(R.string.load_devices_failed),
                                        response.getString("reason")), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(
                            AccountActivity.this,
                            String.format(
                                    getResources().getString(R.string.load_devices_failed),
                                    getResources().getString(R.string.json_error_message)), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                Toast.makeText(
                        AccountActivity.this,
                        String.format(
                                getResources().getString(R.string.load_devices_failed),
                                getResources().getString(R.string.communication_error_details)), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Default entry point, which uses cached devices whenever they exist.
     */
    private void loadDevices() {
        loadDevices(false);
    }

    /**
     * The new fragment reads mDevices and the counts from the activity when its view is created.
     */
    private void loadAccountDevicesFragment() {
        AccountDevicesFragment fragment = AccountDevicesFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commitAllowingStateLoss();
    }
}
