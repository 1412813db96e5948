/*
 * Signs a user in by one of three routes: username and password, Twitter, or Facebook. Each route
 * ends in an Api call whose JSON reply is handled the same way. Status 200 stores the returned
 * api_auth_key through Utils.login, clears the application's cached settings and opens
 * WelcomeActivity as a fresh task. Status 401 shows the server's reason, and any other status,
 * unparseable reply or network error hides the form behind an ErrorFragment. onCreate skips the
 * form when Api already reports a login, and the Twitter client and Facebook callback manager it
 * creates only see SDK results that onActivityResult forwards to them.
 */
package com.raltatia.ui.activity;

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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.welcome.WelcomeActivity;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen whose form, Twitter button and Facebook button share one success path and one error
 * display, showErrorFragment.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getName();

    /**
     * Set during field initialization, before onCreate runs, with the activity itself as context;
     * the logged-in check in onCreate asks Api.getInstance with the application context instead.
     */
    final Api mApi = Api.getInstance(this);

    private EditText mUsername;
    private EditText mPassword;
    private Button mLoginButton;
    private TwitterAuthClient mTwitterAuthClient;
    private CallbackManager mFacebookCallbackManager;
    private LoginButton mFacebookRealLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // With an existing session the form is never used: WelcomeActivity becomes the root of a
        // new task, this activity finishes, and the early return leaves the view fields and both
        // SDK clients unset.
        if (Api.getInstance(getApplicationContext()).isLoggedIn()) {
            Intent i = new Intent(this, WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this activity and everything beneath it,
            // so Back from WelcomeActivity cannot come back here; every success path below uses
            // the same flags.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.action_button_login);
        mLoginButton.requestFocus();

        mTwitterAuthClient = new TwitterAuthClient();
        Button twitterLoginButton = (Button) findViewById(R.id.twitter_login_button);
        twitterLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // authorize starts Twitter's sign-in flow, whose result returns through
                // onActivityResult; success or failure only runs once that method has passed the
                // result on to this same client.
                mTwitterAuthClient.authorize(LoginActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        final TwitterSession session = result.data;
                        final String twitterUsername = session.getUserName();
                        final TwitterAuthToken authToken = session.getAuthToken();
                        final String token = authToken.token;
                        final String secret = authToken.secret;
                        // Only the OAuth token and secret go to the backend; the Twitter screen
                        // name is kept so it can stand in as the stored username.
                        mApi.authenticateTwitter(token, secret, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int status = response.getInt("status");
                                    if (status == 200) {
                                        String apiAuthKey = response.getString("api_auth_key");
                                        String username = response.optString("username");
                                        // optString yields an empty string when the reply has no
                                        // username key, so a missing or empty value both fall back
                                        // to the Twitter screen name.
                                        if (username.isEmpty()) {
                                            username = twitterUsername;
                                        }
                                        Utils.login(LoginActivity.this, apiAuthKey, username);
                                        ((MyApplication) getApplication()).resetSettings(); //clear settings cache
                                        Toast.makeText(LoginActivity.this,
                                            getString(R.string.authentication_successful),
                                            Toast.LENGTH_LONG).show();
                                        Intent i = new Intent(LoginActivity.this, WelcomeActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (status == 401) {
                                        // A 401 only toasts the server's reason; the form stays
                                        // visible so the user can try again.
                                        String reason = response.getString("reason");
                                        Toast.makeText(LoginActivity.this, reason,
                                            Toast.LENGTH_LONG).show();
                                    } else {
                                        // The numeric status is read again as text, so status 500
                                        // with title "Server Error" gives the heading "500. Server
                                        // Error".
                                        String title = response.getString("status") + ". " + response.getString("title");
                                        String reason = response.getString("reason");
                                        showErrorFragment(title, reason);
                                    }
                                } catch (JSONException je) {
                                    // Reached when status, api_auth_key, reason or title is
                                    // missing from the reply; the raw error is logged and a
                                    // generic parse-error message is shown.
                                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                                    String errorTitle = getResources().getString(R.string.json_error_title);
                                    String errorMessage = getResources().getString(R.string.json_error_message);
                                    showErrorFragment(errorTitle, errorMessage);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                // Volley reports transport and HTTP failures here, separate from
                                // replies that parsed but carried a non-200 status.
                                Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                String errorTitle = getResources().getString(R.string.communication_error_title);
                                String errorMessage = getResources().getString(R.string.communication_error_details);
                                showErrorFragment(errorTitle, errorMessage);
                            }
                        });
                    }

                    @Override
                    public void failure(TwitterException e) {
                        // A Twitter failure only raises a toast with the SDK's message and leaves
                        // the login form in place.
                        Log.e(TAG, "Twitter failure: " + e.getMessage(), e);
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Links the SDK's LoginButton to the callback registered below; it only receives results
        // that onActivityResult passes to it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // The SDK LoginButton is not the one users tap directly; the handler on
        // facebook_login_button clicks it programmatically whenever a fresh Facebook login is
        // needed.
        mFacebookRealLoginButton = (LoginButton) findViewById(R.id.real_facebook_login_button);
        mFacebookRealLoginButton.setReadPermissions(Arrays.asList("public_profile, email"));
        mFacebookRealLoginButton.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful SDK login goes through the same Graph lookup and backend call as a
                // still-valid cached token.
                loginWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, getString(R.string.login_with_facebook_canceled), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook onError: " + error.getMessage(), error);
                final String errorTitle = getResources().getString(R.string.communication_error_title);
                // The SDK's own error text is shown as-is under the communication-error heading.
                final String errorMessage = error.getMessage();
                showErrorFragment(errorTitle, errorMessage);
            }
        });
        Button facebookLoginButton = (Button) findViewById(R.id.facebook_login_button);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or expired token starts the SDK login through the hidden button; a
                // valid cached token skips straight to loginWithFacebook without any SDK screen.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken == null || accessToken.isExpired()) {
                    mFacebookRealLoginButton.performClick();
                } else {
                    loginWithFacebook(accessToken);
                }
            }
        });

        // Set app version in full login page
        String appTitle = getString(R.string.app_name);
        // When the package lookup fails the heading stays as the bare app name; otherwise " v" and
        // the versionName are appended.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appTitle += " v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        TextView versionTextView = (TextView) findViewById(R.id.app_name_version);
        versionTextView.setText(appTitle);
    }

    @Override
    protected void onResume() {
        // History is cleared every time this screen comes to the front, including on return from
        // the forgot-password or register screens.
        super.onResume();

        // Clear history for new login session
        History.getInstance(this).clearHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to both SDKs, so whichever of them started a login flow can
        // finish it and fire its callback.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks username before password and returns on the first empty field, so at most one field
     * shows an error and takes focus; passing fields have their earlier error cleared with null.
     */
    public void login(View view) {
        final String username = mUsername.getText().toString();
        final String password = mPassword.getText().toString();
        if (username.isEmpty()) {
            mUsername.setError(getString(R.string.validate_username_empty));
            mUsername.requestFocus();
            return;
        } else {
            mUsername.setError(null);
        }
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
            return;
        } else {
            mPassword.setError(null);
        }

        mApi.authenticate(username, password, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        String apiAuthKey = response.getString("api_auth_key");
                        // The stored username is the one typed into the form, not a value taken
                        // from the server's reply.
                        Utils.login(LoginActivity.this, apiAuthKey, username);
                        ((MyApplication) getApplication()).resetSettings(); //clear settings cache
                        Toast.makeText(LoginActivity.this,
                            getString(R.string.authentication_successful),
                            Toast.LENGTH_LONG).show();
                        Intent i = new Intent(LoginActivity.this, WelcomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (status == 401) {
                        // On 401 the reason text decides between an activation dialog and a plain
                        // toast.
                        String reason = response.getString("reason");

                        // Check if user account is not Activated
                        if (reason.contains("The user account is not active")) {
                            // Choosing yes opens ResendActivationEmailActivity on top of this
                            // screen; choosing no just closes the dialog.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(getString(R.string.account_not_activate))
                                    .setMessage(getString(R.string.resend_activation_email))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(LoginActivity.this, ResendActivationEmailActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            // Show general error
                            Toast.makeText(LoginActivity.this, reason, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String reason = response.getString("reason");
                        showErrorFragment(title, reason);
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String errorTitle = getResources().getString(R.string.json_error_title);
                    String errorMessage = getResources().getString(R.string.json_error_message);
                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                String errorTitle = getResources().getString(R.string.communication_error_title);
                String errorMessage = getResources().getString(R.string.communication_error_details);
                showErrorFragment(errorTitle, errorMessage);
            }
        });
    }

    /**
     * Fetches id, name and email for the token from the Graph API, splits the name, and sends the
     * result to the backend. Every failure after the Graph step also logs out of Facebook, so the
     * next tap on the Facebook button finds no current token and starts a full SDK login again.
     */
    private void loginWithFacebook(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
            accessToken,
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // A Graph error shows the SDK's message and, unlike the backend failures
                    // below, leaves the Facebook token in place.
                    if (response.getError() != null) {
                        Log.e(TAG, "GraphRequest.GraphJSONObjectCallback failed: " + response.getError().getErrorMessage());
                        final String errorTitle = getResources().getString(R.string.communication_error_title);
                        final String errorMessage = response.getError().getErrorMessage();
                        showErrorFragment(errorTitle, errorMessage);
                    } else {
                        // optString returns an empty string for any field the Graph reply left
                        // out.
                        final String UID = object.optString("id");
                        final String email = object.optString("email");
                        final String name = object.optString("name");
                        // An empty email stops the login with an error screen; the backend is only
                        // called when an email is present.
                        if (email.isEmpty()) {
                            final String errorTitle = getResources().getString(R.string.communication_error_title);
                            final String errorMessage = getResources().getString(R.string.login_with_facebook_empty_email);
                            showErrorFragment(errorTitle, errorMessage);
                        } else {
                            String first_name = "";
                            String middle_name = "";
                            String last_name = "";
                            // Example: "Ana Maria Lopez" has its first space at index 3 and last
                            // at 9, giving first "Ana", middle "Maria", last "Lopez"; a name with
                            // no space, such as "Ana", leaves all three parts empty.
                            int firstSpaceIndex = name.indexOf(' ');
                            int lastSpaceIndex = name.lastIndexOf(' ');
                            if (firstSpaceIndex >= 0) {
                                first_name = name.substring(0, firstSpaceIndex);
                                if (lastSpaceIndex > firstSpaceIndex) {
                                    middle_name = name.substring(firstSpaceIndex + 1, lastSpaceIndex);
                                }
                                // With exactly one space the first and last indices are equal, so
                                // the middle part stays empty and the last name is everything
                                // after that space.
                                last_name = name.substring(lastSpaceIndex + 1, name.length());
                            }
                            // Example: "Ana Maria Lopez" sends firstname "Ana Maria"; "Ana Lopez"
                            // sends "Ana " with a trailing space, and a one-word name sends a
                            // single space with an empty lastname.
                            String firstname = first_name + " " + middle_name;
                            String lastname = last_name;

                            mApi.authenticateFacebook(UID, email, firstname, lastname, new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            int status = response.getInt("status");
                                            if (status == 200) {
                                                String apiAuthKey = response.getString("api_auth_key");
                                                String username = response.optString("username");
                                                // The stored username falls back from the server's
                                                // value to the Facebook display name, and then to
                                                // the email, which earlier code guaranteed
                                                // non-empty.
                                                if (username.isEmpty()) {
                                                    username = name;
                                                }
                                                if (username.isEmpty()) {
                                                    username = email;
                                                }
                                                Utils.login(LoginActivity.this, apiAuthKey, username);
                                                ((MyApplication) getApplication()).resetSettings(); //clear settings cache
                                                // Unlike the other login paths, a Facebook success
                                                // also deletes the rows under the DVR content URI
                                                // and starts ChannelGuideUpdaterService before
                                                // opening WelcomeActivity.
                                                getContentResolver().delete(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, null);
                                                Intent intent = new Intent(LoginActivity.this, ChannelGuideUpdaterService.class);
                                                startService(intent);
                                                Toast.makeText(LoginActivity.this,
                                                        getString(R.string.authentication_successful),
                                                        Toast.LENGTH_LONG).show();
                                                Intent i = new Intent(LoginActivity.this, WelcomeActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            } else if (status == 401) {
                                                String reason = response.getString("reason");
                                                Toast.makeText(LoginActivity.this, reason,
                                                        Toast.LENGTH_LONG).show();
                                                // Dropping the Facebook session after a rejected
                                                // login makes the next attempt go through the SDK
                                                // login rather than reuse the same token.
                                                LoginManager.getInstance().logOut();
                                            } else {
                                                String title = response.getString("status") + ". " + response.getString("title");
                                                String reason = response.getString("reason");
                                                showErrorFragment(title, reason);
                                                LoginManager.getInstance().logOut();
                                            }
                                        } catch (JSONException je) {
                                            Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                                            String errorTitle = getResources().getString(R.string.json_error_title);
                                            String errorMessage = getResources().getString(R.string.json_error_message);
                                            showErrorFragment(errorTitle, errorMessage);
                                            LoginManager.getInstance().logOut();
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                        String errorTitle = getResources().getString(R.string.communication_error_title);
                                        String errorMessage = getResources().getString(R.string.communication_error_details);
                                        showErrorFragment(errorTitle, errorMessage);
                                        LoginManager.getInstance().logOut();
                                    }
                                }
                            );
                        }
                    }
                }
            }
        );
        Bundle parameters = new Bundle();
        // Limits the Graph reply to the three fields read in onCompleted.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void launchForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    public void launchRegister(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the whole login form and puts an ErrorFragment into the container.
     * commitAllowingStateLoss lets the commit run even if a network callback arrives after state
     * was saved. executePendingTransactions applies it at once, so the fragment is already added
     * when setButtonDefaultAction is called on it.
     */
    private void showErrorFragment(String errorTitle, CharSequence errorMessage) {
        findViewById(R.id.login).setVisibility(View.GONE);
        // Create instance for ErrorFragment
        ErrorFragment errorFragment = ErrorFragment.newInstance(errorTitle, errorMessage);
        // Obtain the FragmentManager so we can interact with the fragments
        // associated with this Activity's layout.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace the FrameLayout in the activity with ErrorFragment
        fragmentTransaction.replace(R.id.container, errorFragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        //Use this method to set the action to default when an error appears
        errorFragment.setButtonDefaultAction();
    }
}
