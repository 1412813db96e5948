/*
 * Lets the user request a password-reset email: the address is checked locally, then sent through
 * the Api singleton's forgotPassword call. A JSON status of 200 clears the field and shows a
 * toast. Any other status, an unreadable response or a network error replaces the container with
 * an ErrorFragment. History is cleared on every resume.
 */
package com.raltatia.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {
    private static final String TAG = ForgotPasswordActivity.class.getCanonicalName();

    EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        mEmail = (EditText) findViewById(R.id.email);
    }

    @Override
    protected void onResume() {
        super.onResume();

        History.getInstance(this).clearHistory();
    }

    public void sendEmail(View view) {
        String email = mEmail.getText().toString();

        // The empty check comes first, so blank input gets the empty message, not the
        // invalid-format one; both set the error on the field, focus it and send nothing.
        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
            return;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.validate_email_invalid));
            mEmail.requestFocus();
            return;
        }
        else {
            // Clears any error left over from an earlier failed attempt before the request is
            // sent.
            mEmail.setError(null);
        }

        Api.getInstance(getApplicationContext()).forgotPassword(email, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // getInt throws JSONException when status is missing or not numeric, which
                    // leads to the JSON error screen in the catch block.
                    if (response.getInt("status") == 200) {
                        mEmail.setText("");
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.forgot_password_email_sent), Toast.LENGTH_LONG).show();
                    } else {
                        // The title joins the status and the server title, for example status 404
                        // with title "Not Found" gives "404. Not Found".
                        String errorTitle = response.getString("status") + ". " + response.getString("title");
                        CharSequence errorMessage = response.getString("reason");
                        showErrorFragment(errorTitle, errorMessage);
                    }
                } catch (JSONException error) {
                    Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                    String errorTitle = getResources().getString(R.string.json_error_title);
                    String errorMessage = getResources().getString(R.string.json_error_message);
                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String errorTitle = getResources().getString(R.string.communication_error_title);
                String errorMessage = getResources().getString(R.string.communication_error_details);
                showErrorFragment(errorTitle, errorMessage);
            }
        });
    }

    /**
     * Hides the resend-activation view and swaps the error fragment into the container.
     * commitAllowingStateLoss lets this run even when the response arrives after the activity has
     * saved its state. executePendingTransactions runs the replace at once, so the fragment is
     * attached before setButtonDefaultAction is called on it.
     */
    private void showErrorFragment(String errorTitle, CharSequence errorMessage) {
        findViewById(R.id.resend_activation_email).setVisibility(View.GONE);
        ErrorFragment fragment = ErrorFragment.newInstance(errorTitle, errorMessage);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        fragment.setButtonDefaultAction();
    }
}
