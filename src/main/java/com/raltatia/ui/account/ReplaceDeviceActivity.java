/*
 * Shows the signed-in account's profile header and then lists the account's in-use devices so the
 * user can pick one to replace. onCreate requests the account details, and only a successful reply
 * calls loadDevices. That call shows a loading screen, fills mDevices and mTotalDevices from the
 * in-use devices reply, and then swaps ReplaceDeviceFragment into the container. The fragment
 * reads those values back through getDevices and getTotalDevices. Both the Back key and the logout
 * button reset settings and go to WelcomeActivity; a failed account-details load also goes there,
 * while a failed device load only shows a toast.
 */
package com.raltatia.ui.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.raltatia.ui.welcome.WelcomeActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceDeviceActivity extends BaseActivity {
    private static final String TAG = ReplaceDeviceActivity.class.getName();
    /**
     * Filled only by the in-use devices success handler, which appends entries rather than
     * replacing the list; the fragment reads this same list object.
     */
    private final List<Device> mDevices = new ArrayList<Device>();
    private Api mApi;
    /**
     * Device limit taken from the reply's "allowed" field; it stays 0 when that field is absent.
     */
    private int mTotalDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTotalDevices = 0;
        setContentView(R.layout.activity_account);

        // Hide the account tabs
        LinearLayout layout = (LinearLayout) findViewById(R.id.tabs);
        layout.setVisibility(View.GONE);

        final CircleImageView thumbImageView = (CircleImageView) findViewById(R.id.thumb);
        final TextView nameTextView = (TextView) findViewById(R.id.name);
        final TextView emailTextView = (TextView) findViewById(R.id.email);
        // The logout button is made visible and focused only after account details load
        // successfully.
        final Button logoutButton = (Button) findViewById(R.id.logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // One Api instance serves the account request, the device request and the cancellations in
        // onPause and loadDevices.
        mApi = Api.getInstance(getApplicationContext());
        mApi.getAccountDetails(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // As for the devices, a response that arrives after the activity is finishing
                // (Back logs out and leaves) or destroyed is ignored.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    // Success is judged by the "status" field inside the JSON body; any other
                    // value shows the body's "reason" and opens WelcomeActivity.
                    if (result.getInt("status") == 200) {
                        JSONObject me = result.getJSONObject("me");
                        // The thumbnail sits at me.img.medium; a missing key at any level throws
                        // JSONException and goes to the catch branch below.
                        JSONObject image = me.getJSONObject("img");
                        String thumb = image.getString("medium");
                        Glide.with(ReplaceDeviceActivity.this).load(thumb).centerCrop().into(
                                thumbImageView);

                        String firstName = me.getString("firstname");
                        String lastName = me.getString("lastname");
                        String userName = me.getString("username");
                        String email = me.getString("email");

                        // For example, firstname "Ana", lastname "Lee" and username "al" give "Ana
                        // Lee (al)"; the username is shown alone only when both name parts are
                        // empty.
                        if (firstName.isEmpty() && lastName.isEmpty()) {
                            nameTextView.setText(userName);
                        } else {
                            nameTextView.setText(
                                    firstName + " " + lastName + " (" + userName + ")");
                        }
                        // A selected TextView runs its marquee if the layout sets marquee
                        // ellipsizing, so long names and emails can scroll.
                        nameTextView.setSelected(true);

                        emailTextView.setText(email);
                        emailTextView.setSelected(true);

                        logoutButton.setVisibility(View.VISIBLE);
                        logoutButton.requestFocus();
                        // Device loading is chained here, so it starts only once the account
                        // details have loaded without error.
                        loadDevices();
                    } else {
                        Toast.makeText(ReplaceDeviceActivity.this,
                                String.format(getResources()
                                                .getString(R.string.load_account_details_failed),
                                        result.getString("reason")), Toast.LENGTH_LONG).show();
                        // Unlike logout, this starts WelcomeActivity without the task-clearing
                        // flags.
                        Intent welcome = new Intent(ReplaceDeviceActivity.this,
                                WelcomeActivity.class);
                        startActivity(welcome);
                    }
                } catch (JSONException e) {
                    // Logs the exception message, or the exception's toString when the message is
                    // empty.
                    Log.e(TAG,
                            !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(ReplaceDeviceActivity.this,
                            String.format(getResources()
                                            .getString(R.string.load_account_details_failed),
                                    getResources().getString(R.string.json_error_message)),
                            Toast.LENGTH_LONG).show();
                    Intent welcome = new Intent(ReplaceDeviceActivity.this, WelcomeActivity.class);
                    startActivity(welcome);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ?
                        error.getMessage() : error.toString());
                Toast.makeText(ReplaceDeviceActivity.this,
                        String.format(getResources().getString(R.string.load_account_details_failed),
                                getResources().getString(R.string.communication_error_details)),
                        Toast.LENGTH_LONG).show();
                Intent welcome = new Intent(ReplaceDeviceActivity.this, WelcomeActivity.class);
                startActivity(welcome);
            }
        });

        // The label becomes "<app name> v<versionName>", for example "App v1.2"; if the package
        // lookup fails, the app name is shown alone.
        String versionName = getString(R.string.app_name);
        try {
            final String versionNumber = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            versionName += " v" + versionNumber;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        final TextView appNameVersionTextView = (TextView) findViewById(R.id.app_name_version);
        appNameVersionTextView.setText(versionName);
        appNameVersionTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so History is cleared each time this screen
        // becomes active.
        History.getInstance(this).clearHistory();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the Api to cancel pending requests under these two tags whenever the activity
        // pauses.
        mApi.cancelAll("Api:getSubscriptionDetails");
        mApi.cancelAll("Api:getDevices");
    }

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier screen here; it always logs out.
        logout();
    }

    /**
     * Returns the live list rather than a copy, so the fragment and its adapter see the same
     * entries.
     */
    public List<Device> getDevices() {
        return mDevices;
    }

    public int getTotalDevices() {
        return mTotalDevices;
    }

    public void logout() {
        ((MyApplication) getApplication()).resetSettings();
        Utils.logout(this, true, new Utils.OnLogoutNotified() {
            @Override
            public void onSuccess(JSONObject result) {
                Toast.makeText(ReplaceDeviceActivity.this, getString(R.string.logout_successful),
                        Toast.LENGTH_LONG).show();

                // Return to welcome activity
                Intent welcome = new Intent(ReplaceDeviceActivity.this, WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the existing task, so WelcomeActivity
                // becomes its only activity and Back cannot return here.
                welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(welcome);
            }

            @Override
            public void onFailure(VolleyError error) {
                // A failed logout request still leads to WelcomeActivity with the task cleared,
                // just as a successful one does.
                Toast.makeText(ReplaceDeviceActivity.this,
                        R.string.communication_error_details, Toast.LENGTH_SHORT).show();
                Intent welcome = new Intent(ReplaceDeviceActivity.this, WelcomeActivity.class);
                welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(welcome);
            }
        });
    }

    /**
     * Each call builds a new LoadingFragment without logo or tagline and puts it in the container
     * in place of whatever is there. commitAllowingStateLoss lets the commit go through even after
     * state has been saved, and executePendingTransactions applies it at once.
     */
    protected void showLoadingFragment(String msg) {
        LoadingFragment loadingFragment = LoadingFragment.newInstance(msg);
        loadingFragment.setMessage(msg);
        loadingFragment.setLogoHidden(true);
        loadingFragment.setTaglineHidden(true);
        loadingFragment.setAlternateMessage(true);
        if (!loadingFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, loadingFragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    protected void showLoadingFragment(int msgId) {
        String msg = getString(msgId);
        showLoadingFragment(msg);
    }

    private void loadDevices() {
        showLoadingFragment("Loading devices ...");
        // Requests under these tags are cancelled before the in-use devices request is sent.
        mApi.cancelAll("Api:getSubscriptionDetails");
        mApi.cancelAll("Api:getInUseDevicesCount");

        mApi.getInUseDevices(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // A reply that arrives while the activity is finishing is dropped before it
                // touches mDevices.
                if (isFinishing()) {
                    return;
                }
                try {
                    if (result.getInt("status") == 200) {
                        // A reply without "devices" leaves the list empty but still goes on to
                        // show the fragment.
                        if (result.has("devices")) {
                            JSONArray devices = result.getJSONArray("devices");
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject device = devices.getJSONObject(i);
                                Device inUseDevice = new Device();
                                inUseDevice.setId(device.getString("id"));
                                inUseDevice.setName(device.getString("name"));
                                // A serial number that is missing or empty leaves the device's
                                // serial unset.
                                if (device.has("serial_number")) {
                                    String serialNumber = device.getString("serial_number");
                                    if (serialNumber != null && !serialNumber.isEmpty() &&
                                            !serialNumber.equals("null")) {
                                        // A serial number of "null" is treated as missing
                                        inUseDevice.setSerialNumber(serialNumber);
                                    }
                                }
                                inUseDevice.setType(device.getString("type"));
                                inUseDevice.setUpdated(device.getInt("updated"));
                                // Every device from this reply is marked IN_USE.
                                inUseDevice.setUsedStatus(Device.UsedStatus.IN_USE);
                                mDevices.add(inUseDevice);
                            }
                        }

                        if (result.has("allowed")) {
                            mTotalDevices = result.getInt("allowed");
                        }
                        // The fragment is added only after the list and the limit are set, because
                        // it reads both when its view is created.
                        loadAccountDevicesFragment();
                    } else {
                        // A non-200 status only shows a toast, so the loading fragment stays in
                        // the container.
                        Toast.makeText(ReplaceDeviceActivity.this,
                                String.format(getResources()
                                        .getString(R.string.load_devices_failed),
                                        result.getString("reason")), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG,
                            !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(ReplaceDeviceActivity.this,
                            String.format(getResources().getString(R.string.load_devices_failed),
                                    getResources().getString(R.string.json_error_message)),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils
                        .isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                Toast.makeText(ReplaceDeviceActivity.this,
                        String.format(getResources().getString(R.string.load_devices_failed),
                                getResources().getString(R.string.communication_error_details)),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Puts the device list in the container in place of the loading fragment. Without
     * executePendingTransactions the swap happens on a later pass of the main thread.
     */
    private void loadAccountDevicesFragment() {
        ReplaceDeviceFragment fragment = ReplaceDeviceFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commitAllowingStateLoss();
    }
}
