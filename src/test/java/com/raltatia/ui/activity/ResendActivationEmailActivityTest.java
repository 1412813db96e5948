/*
 * Runs the resend-activation form through a malformed, a known and an unknown address on one
 * activity, after the main looper's clock has been advanced so the activity's device check is due.
 * Besides the toast and the error view, it checks that the success step starts LoginActivity. It
 * also checks that after the error the screen stays open with nothing else started.
 */
package com.raltatia.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResendActivationEmailActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** An invalid address is refused, a known one is mailed, an unknown one shows the server's error; the guest stays on the screen. */
    @Test
    public void knownEmailIsMailedInvalidRefusedUnknownShowsTheServersError() {
        // the device has been on for a while, so a screen's device check is due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        ResendActivationEmailActivity resend = Robolectric.buildActivity(ResendActivationEmailActivity.class).setup().get();
        EditText email = resend.findViewById(R.id.email);
        View send = resend.findViewById(R.id.action_button_send_email);
        email.setText("bob@example");
        send.performClick();
        // The format check sends no request, so the field error is set before performClick
        // returns.
        assertEquals("Please enter a valid e-mail address.", String.valueOf(email.getError()));

        email.setText("bob@example.com");
        send.performClick();
        Wait.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Activation e-mail sent. Please check your inbox.", ShadowToast.getTextOfLatestToast());
        assertEquals("", email.getText().toString());
        // Reading the next started intent also removes the LoginActivity intent from the queue, so
        // the final check sees only starts that happened after this point.
        assertEquals(LoginActivity.class.getName(), shadowOf(resend).getNextStartedActivity().getComponent().getClassName());

        email.setText("nobody@example.com");
        send.performClick();
        Wait.until(() -> resend.findViewById(R.id.error_message) != null);
        assertEquals("404. Not Found", ((TextView) resend.findViewById(R.id.title)).getText().toString());
        assertEquals("No account is registered with the e-mail address nobody@example.com",
                ((TextView) resend.findViewById(R.id.error_message)).getText().toString());
        assertEquals(View.GONE, resend.findViewById(R.id.resend_activation_email).getVisibility());
        // a guest's public screen: it stays open
        assertFalse(resend.isFinishing());
        // Because the queue was emptied at the success step, null here shows that neither the due
        // device check nor the 404 reply started another screen.
        assertNull(shadowOf(resend).getNextStartedActivity());
    }
}
