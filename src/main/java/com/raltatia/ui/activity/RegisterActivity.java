/*
 * Creates an account from username, email and password, plus optional affiliate and dealer
 * referral ids, through Api.register. register rejects the first empty required field locally,
 * then reads the JSON reply. 200 toasts success and opens WelcomeActivity, 400 marks one form
 * field with the server's validation message, and any other status, unparseable reply or network
 * error hides the form behind an ErrorFragment. A show-password checkbox switches the password
 * field between hidden and visible text.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = RegisterActivity.class.getName();

    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mAffiliateId;
    private EditText mDealerReferralId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mUsername = (EditText) findViewById(R.id.username);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mAffiliateId = (EditText) findViewById(R.id.affiliateId);
        mDealerReferralId = (EditText) findViewById(R.id.dealerReferralId);

        ((CheckBox)findViewById(R.id.showPassword)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox showPassword = (CheckBox) v;
                if (showPassword.isChecked()) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear history for new login session
        History.getInstance(this).clearHistory();
    }

    /**
     * Required fields are checked in the order username, email, password; the first empty one gets
     * an error and focus and stops the request, and fields that pass have any earlier error
     * cleared.
     */
    public void register(View view) {
        final String username = mUsername.getText().toString();
        if (username.isEmpty()) {
            mUsername.setError(getString(R.string.validate_username_empty));
            mUsername.requestFocus();
            return;
        } else {
            mUsername.setError(null);
        }

        final String email = mEmail.getText().toString();
        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
            return;
        } else {
            mEmail.setError(null);
        }

        final String password = mPassword.getText().toString();
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
            return;
        } else {
            mPassword.setError(null);
        }

        // The affiliate and dealer ids are never checked locally and are sent as empty strings
        // when left blank.
        final String affiliateId = mAffiliateId.getText().toString();

        final String dealerId = mDealerReferralId.getText().toString();

        Api api = Api.getInstance(this.getApplicationContext());

        api.register(username, email, password, affiliateId, dealerId, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        // A successful registration does not store any auth key here; it only
                        // toasts and opens WelcomeActivity.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.registration_successful),
                                Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
                        // No task-clearing flags are set, so this screen stays in the back stack
                        // beneath WelcomeActivity.
                        startActivity(i);
                    } else if (status == 400) {
                        String reason = response.getString("reason");
                        Toast.makeText(getApplicationContext(),
                                reason, Toast.LENGTH_LONG).show();

                        // Read validation errors
                        JSONObject errors = response.getJSONObject("errors");
                        // Only the first field found in this fixed order gets marked, with the
                        // first message in its array; for example, errors on both email and
                        // password mark only email.
                        if (errors.has("username")) {
                            mUsername.setError(errors.getJSONArray("username").getString(0));
                            mUsername.requestFocus();
                        } else if (errors.has("email")) {
                            mEmail.setError(errors.getJSONArray("email").getString(0));
                            mEmail.requestFocus();
                        } else if (errors.has("password")) {
                            mPassword.setError(errors.getJSONArray("password").getString(0));
                            mPassword.requestFocus();
                        } else if (errors.has("affiliate_id")) {
                            mAffiliateId.setError(errors.getJSONArray("affiliate_id").getString(0));
                            mAffiliateId.requestFocus();
                        } else if (errors.has("referral_id")) {
                            mDealerReferralId.setError(errors.getJSONArray("referral_id").getString(0));
                            mDealerReferralId.requestFocus();
                        }
                    }
                    else {
                        // The numeric status is read again as text, so status 500 with title
                        // "Server Error" gives the heading "500. Server Error".
                        String title = response.getString("status") + ". " + response.getString("title");
                        String reason = response.getString("reason");
                        showErrorFragment(title, reason);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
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
     * Opens LoginActivity on top of this screen without finishing it.
     */
    public void launchLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the registration form and shows an ErrorFragment in the container. The commit is
     * allowed after state is saved and is executed at once, so the fragment is added before
     * setButtonDefaultAction is called.
     */
    private void showErrorFragment(String errorTitle, CharSequence errorMessage) {
        findViewById(R.id.register).setVisibility(View.GONE);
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
