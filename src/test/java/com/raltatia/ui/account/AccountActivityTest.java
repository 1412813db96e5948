package com.raltatia.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h720dp-land")
public class AccountActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** The texts shown under a view, each followed by '|'. */
    static String texts(View view) {
        StringBuilder result = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            result.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }

    @Test
    public void showsTheProfileNoSubscriptionsAndTheDevicesWithTheLimit() throws Exception {
        Wait.login("alice");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.recyclerview_subscriptions) != null);
        assertEquals("Alice Archer (alice)", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview_subscriptions)).getChildCount());

        activity.findViewById(R.id.tab_devices).performClick();
        Wait.until(() -> activity.findViewById(R.id.current_devices_linked) != null);
        String shown = texts(activity.findViewById(R.id.container));
        assertTrue(shown, shown.startsWith("1 of 3 devices in use|Devices linked to your account|Living room box|stb|Serial number:|SN-ALICE-1|"));
        assertTrue(shown, shown.endsWith("|In use|"));
    }
}
