/*
 * Shows a full-screen notice whose layout is chosen by the int TYPE extra and whose title and
 * first line usually come from the TITLE and MESSAGE extras. onCreate binds the views and resets
 * the device notifier's last-notified state. It then calls one show method, which sets the text,
 * the visibility of the three text views and four buttons, and the initial focus. The public
 * one-argument View methods are button handlers. Dismiss and a successful logout both restart the
 * welcome screen in a cleared task. BaseActivity skips its device check for this class, so this
 * screen cannot trigger that check itself.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONObject;

public class DeviceNotifiedActivity extends BaseActivity {
    /**
     * Values for the TYPE extra; any other int matches no case in onCreate, so no show method runs
     * and the layout keeps its default visibility and text.
     */
    public static final int TYPE_GENERIC_MESSAGE = 257;
    public static final int TYPE_ACCOUNT_LOCKED = 258;
    public static final int TYPE_DEVICE_LOCKED = 259;
    public static final int TYPE_PLAYBACK_LIMIT = 260;
    public static final int TYPE_FORCED_LOGOUT = 261;
    public static final int TYPE_DEVICE_DISCONNECTED = 262;

    /**
     * Intent extra keys; when TITLE or MESSAGE is absent, getStringExtra gives null and the
     * matching field stays null.
     */
    public static final String TYPE = "TYPE";
    public static final String ARGUMENT_TITLE = "TITLE";
    public static final String ARGUMENT_MESSAGE = "MESSAGE";
    private Api mApi;
    private String mTitle;
    private String mMessage;

    private TextView mTitleView;
    private TextView mMessageView1;
    private TextView mMessageView2;
    private Button mLoginButtonView;
    private Button mLogoutButtonView;
    private Button mAccountButtonView;
    private Button mDismissButtonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_notified);

        mApi = Api.getInstance(this);

        mTitle = getIntent().getStringExtra(ARGUMENT_TITLE);
        mMessage = getIntent().getStringExtra(ARGUMENT_MESSAGE);

        mTitleView = (TextView) findViewById(R.id.title);
        mMessageView1 = (TextView) findViewById(R.id.first_line);
        mMessageView2 = (TextView) findViewById(R.id.second_line);

        mLoginButtonView = (Button) findViewById(R.id.action_button_login);
        mLogoutButtonView = (Button) findViewById(R.id.action_button_logout);
        mAccountButtonView = (Button) findViewById(R.id.action_button_account);
        mDismissButtonView = (Button) findViewById(R.id.action_button_dismiss);

        // Resets the notifier's last-notified record as soon as the notice screen is created,
        // before any layout is chosen.
        PlaybackTimer.getInstance(this).getDeviceNotifier().resetLastNotified();

        // A missing TYPE extra defaults to the generic message layout.
        switch(getIntent().getIntExtra(TYPE, TYPE_GENERIC_MESSAGE)) {
            case TYPE_GENERIC_MESSAGE:
                showGenericErrorScreen();
                break;

            case TYPE_ACCOUNT_LOCKED:
                showAccountLockedScreen();
                break;
            case TYPE_DEVICE_LOCKED:
                showDeviceLockedScreen();
                break;
            case TYPE_PLAYBACK_LIMIT:
                showPlaybackLimitScreen();
                break;
            case TYPE_FORCED_LOGOUT:
                showForcedLogoutScreen();
                break;
            case TYPE_DEVICE_DISCONNECTED:
                showDeviceDisconnectedScreen();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the shared History on every resume, including returns from the login or account
        // screens started here.
        History.getInstance(this).clearHistory();
    }

    /**
     * Shows the title and message from the extras with only the Dismiss button, which gets focus
     * so a remote's select key works at once.
     */
    private void showGenericErrorScreen() {
        mTitleView.setText(mTitle);
        mTitleView.setVisibility(View.VISIBLE);
        mMessageView1.setText(mMessage);
        mMessageView1.setVisibility(View.VISIBLE);
        mMessageView2.setVisibility(View.GONE);
        mLoginButtonView.setVisibility(View.GONE);
        mLogoutButtonView.setVisibility(View.GONE);
        mAccountButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.VISIBLE);
        mDismissButtonView.requestFocus();
    }

    private void showAccountLockedScreen() {
        mTitleView.setText(mTitle);
        mTitleView.setVisibility(View.VISIBLE);
        mMessageView1.setText(mMessage);
        mMessageView1.setVisibility(View.VISIBLE);
        mMessageView2.setVisibility(View.GONE);
        mLoginButtonView.setVisibility(View.GONE);
        // Logout is offered only when a session exists; a guest sees just Dismiss.
        if (mApi.isLoggedIn()) {
            mLogoutButtonView.setVisibility(View.VISIBLE);
        }
        else {
            mLogoutButtonView.setVisibility(View.GONE);
        }
        mAccountButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.VISIBLE);
        mDismissButtonView.requestFocus();
    }

    private void showDeviceLockedScreen() {
        mTitleView.setText(mTitle);
        mTitleView.setVisibility(View.VISIBLE);
        mMessageView1.setText(mMessage);
        mMessageView1.setVisibility(View.VISIBLE);
        mMessageView2.setVisibility(View.GONE);
        mLoginButtonView.setVisibility(View.GONE);
        if (mApi.isLoggedIn()) {
            mLogoutButtonView.setVisibility(View.VISIBLE);
        }
        else {
            mLogoutButtonView.setVisibility(View.GONE);
        }
        mAccountButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.VISIBLE);
        mDismissButtonView.requestFocus();
    }

    private void showDeviceDisconnectedScreen() {
        mTitleView.setText(mTitle);
        mTitleView.setVisibility(View.VISIBLE);
        mMessageView1.setText(mMessage);
        mMessageView1.setVisibility(View.VISIBLE);
        mMessageView2.setVisibility(View.GONE);
        mLoginButtonView.setVisibility(View.GONE);
        if (mApi.isLoggedIn()) {
            mLogoutButtonView.setVisibility(View.VISIBLE);
        }
        else {
            mLogoutButtonView.setVisibility(View.GONE);
        }
        mAccountButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.VISIBLE);
        // Same layout as the locked screens except the Dismiss button is relabelled; pressing it
        // still runs dismiss() and opens the welcome screen.
        mDismissButtonView.setText(R.string.reconnect_button);
        mDismissButtonView.requestFocus();
    }

    /**
     * Hides the title and builds the first line from the format string, with the app name as the
     * first argument and the MESSAGE extra as the second, rendered as HTML. Logged-in users get
     * the registered text and the Account button; guests get the guest text and the Login button.
     * Logout and Dismiss are both hidden, so only one action button is shown.
     */
    private void showPlaybackLimitScreen() {
        mTitleView.setVisibility(View.GONE);
        String message = String.format(getResources().getString(R.string.trial_account_expired),
                getResources().getString(R.string.app_name), mMessage);
        mMessageView1.setText(Html.fromHtml(message));
        mMessageView1.setVisibility(View.VISIBLE);
        if (Api.getInstance(getApplicationContext()).isLoggedIn()) {
            mMessageView2.setText(getResources().getString(R.string.trial_account_expired_registered));
            mMessageView2.setVisibility(View.VISIBLE);
            mLoginButtonView.setVisibility(View.GONE);
            mAccountButtonView.setVisibility(View.VISIBLE);
            mAccountButtonView.requestFocus();
        }
        else {
            mMessageView2.setText(getResources().getString(R.string.trial_account_expired_guest));
            mMessageView2.setVisibility(View.VISIBLE);
            mAccountButtonView.setVisibility(View.GONE);
            mLoginButtonView.setVisibility(View.VISIBLE);
            mLoginButtonView.requestFocus();
        }
        mLogoutButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.GONE);
    }

    private void showForcedLogoutScreen() {
        // Ignores the TITLE and MESSAGE extras and uses fixed string resources instead.
        mTitleView.setText(R.string.device_unlinked_title);
        mTitleView.setVisibility(View.VISIBLE);
        mMessageView1.setText(R.string.device_unlinked_details);
        mMessageView1.setVisibility(View.VISIBLE);
        mMessageView2.setVisibility(View.GONE);
        mLoginButtonView.setVisibility(View.GONE);
        mLogoutButtonView.setVisibility(View.GONE);
        mAccountButtonView.setVisibility(View.GONE);
        mDismissButtonView.setVisibility(View.VISIBLE);
        mDismissButtonView.requestFocus();
    }

    public void goToLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void goToAccount(View view) {
        startActivity(new Intent(this, AccountActivity.class));
    }

    /**
     * NEW_TASK with CLEAR_TASK discards the whole back stack, this screen included, so Back cannot
     * return here even though finish() is not called.
     */
    public void dismiss(View view) {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Settings are reset before the logout request is sent, so they stay reset even when the
     * request fails.
     */
    public void logout(View view) {
        ((MyApplication) getApplication()).resetSettings();
        Utils.logout(this, true, new Utils.OnLogoutNotified() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(DeviceNotifiedActivity.this, getString(R.string.logout_successful), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(DeviceNotifiedActivity.this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onFailure(VolleyError error) {
                // On failure the user only sees a short toast and stays on this screen, where
                // Logout can be pressed again.
                Toast.makeText(DeviceNotifiedActivity.this, R.string.communication_error_details, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
