package com.raltatia.ui.activity;

import android.content.Intent;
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

import java.net.HttpURLConnection;

/*
 ***********************************************************************************************************************
 *
 * @class:    ResendActivationEmailActivity
 *
 ***********************************************************************************************************************
 *
 * ResendActivationEmailActivity allows a user to resend their activation email.  This screen is a public screen and
 * can be accessed by guest.
 *
 ***********************************************************************************************************************
 */
public class ResendActivationEmailActivity extends BaseActivity {

    /**
     * Constant used by the logger
     */
    private static final String TAG = ResendActivationEmailActivity.class.getName();

    /**
     * Instance fields found by their Ids
     */
    private EditText mEmail;

    /**
     * Called when the Activity is created.
     * When this method is overridden, the widgets are initialized.
     *
     * @param savedInstanceState previous saved state of the UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_activation_email);

        // initialize variables
        mEmail = (EditText) findViewById(R.id.email);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset history state because it is a public activity.
        History.getInstance(this).clearHistory();
    }

    /**
     * Resend the activation email
     *
     * @param view the view that triggered this action
     */
    public void sendEmail(View view) {
        // get email from the UI and validate that it is not empty
        String email = mEmail.getText().toString();
        // Whitespace-only input is not trimmed, so it passes this check and is rejected by the
        // format check below instead.
        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
            return;
        }

        // validate that the email is in the correct format using android pattern
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Both checks set the error on the field and take focus, so the user sees the message
            // next to the input; no request is sent until both pass.
            mEmail.setError(getString(R.string.validate_email_invalid));
            mEmail.requestFocus();
            return;
        }

        // clear any error
        mEmail.setError(null);

        // resend activation email through the API class
        Api.getInstance(getApplicationContext()).resendActivationEmail(email, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers this callback on the main thread, which is why the views and
                // toasts below can be touched directly.
                Log.d(TAG, response.toString());
                try {
                    // process the response to make sure that the request was successful
                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                        // clear the email
                        mEmail.setText("");

                        // inform the user that email has been sent
                        Toast.makeText(getApplicationContext(), R.string.activation_email_sent, Toast.LENGTH_LONG).show();

                        // return to the login screen
                        Intent intent = new Intent(ResendActivationEmailActivity.this, LoginActivity.class);
                        // This activity is not finished after starting the login screen, so it
                        // stays on the back stack under the login screen.
                        startActivity(intent);

                    } else {
                        // construct a title that is made up of error code from the server and the reason
                        String title = response.getString("status") + ". " + response.getString("title");
                        // A non-200 status must still carry "title" and "reason"; if either is
                        // missing, getString throws and the generic JSON error is shown instead.
                        String reason = response.getString("reason");

                        // display error the user
                        showErrorFragment(title, reason);
                    }

                } catch (JSONException e) {
                    // log the error and construct a generic error title and message
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    // Any missing or mistyped field, including "status" itself, ends up here.
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);

                    // display error the user
                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network error has occurred contacting the server such as network timeout or server not running
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                // construct generic error title and message to display to user
                String title = getResources().getString(R.string.communication_error_title);
                // Server-side HTTP errors that Volley reports as failures also land here, not in
                // the status branch above.
                String details = getResources().getString(R.string.communication_error_details);

                // display error the user
                showErrorFragment(title, details);
            }
        });
    }

    /**
     * Show an error fragment to the user
     *
     * @param title the error title to display
     * @param reason the error reason to display
     */
    private void showErrorFragment(String title, CharSequence reason) {

        // hide the resend activation email content from the screen
        View resendActivationEmail = findViewById(R.id.resend_activation_email);
        // The form is hidden and never shown again by this class, so after an error the screen
        // shows only the error fragment.
        resendActivationEmail.setVisibility(View.GONE);

        // instantly start a new ErrorFragment using the error title and message for display to the user
        ErrorFragment fragment = ErrorFragment.newInstance(title, reason);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.container, fragment);
        // Committing with state loss lets an error that arrives after the activity has saved its
        // state still be shown, at the risk of the fragment being lost on restore.
        ft.commitAllowingStateLoss();
        // Runs the commit at once so the fragment's view exists before the button action is set on
        // it below.
        manager.executePendingTransactions();

        // set the button click listener for the error fragment
        fragment.setButtonDefaultAction();
    }
}
