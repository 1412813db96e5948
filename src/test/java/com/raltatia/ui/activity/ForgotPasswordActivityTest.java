/*
 * Drives the forgot-password form against a reset backend in three steps on one activity. A
 * malformed address is refused locally with a field error. A known address produces a toast and
 * clears the field. An unknown address makes the screen show the server's 404 error view.
 */
package com.raltatia.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** An invalid address is refused, a known one is mailed, an unknown one shows the server's error. */
    @Test
    public void knownEmailIsMailedInvalidRefusedUnknownShowsTheServersError() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        EditText email = forgot.findViewById(R.id.email);
        View send = forgot.findViewById(R.id.action_button_send_email);
        email.setText("alice@example");
        send.performClick();
        // The format check sends no request, so the error is already set when performClick
        // returns.
        assertEquals("Please enter a valid e-mail address.", String.valueOf(email.getError()));

        email.setText("alice@example.com");
        send.performClick();
        Wait.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Password reset instructions were sent to your e-mail.", ShadowToast.getTextOfLatestToast());
        assertEquals("", email.getText().toString());

        email.setText("nobody@example.com");
        send.performClick();
        // The error view exists only after the failure reply has been handled, so its appearance
        // is the wait condition. The resend-activation link stays hidden for this error.
        Wait.until(() -> forgot.findViewById(R.id.error_message) != null);
        assertEquals("404. Not Found", ((TextView) forgot.findViewById(R.id.title)).getText().toString());
        assertEquals("No account is registered with the e-mail address nobody@example.com",
                ((TextView) forgot.findViewById(R.id.error_message)).getText().toString());
        assertEquals(View.GONE, forgot.findViewById(R.id.resend_activation_email).getVisibility());
    }
}
