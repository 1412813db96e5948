/*
 * Checks the package chooser and its details screen. The chooser lists package cards, each with a
 * grid of channel logos, and lists only the packages that hold a channel when opened from that
 * channel. A card click opens PackageDetailsActivity, and its buy button opens the purchase page
 * in WebViewActivity. A second case stops and restarts the chooser while its packages load.
 */
package com.raltatia.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChoosePackageActivityTest {

    @Before
    public void setUp() {
        Wait.freshBackend();
    }

    /** The package cards shown: each one's name and the number of channel logos in its grid. */
    private static String cards(Activity activity) {
        // Waits until the list has laid out at least one card, then reads its laid-out children;
        // cards not laid out are not counted.
        Wait.until(() -> activity.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Each card is written as "title:logos;", so the full list reads "Sports Pack:2;Movie
            // Pack:1;Everything:4;".
            shown.append(((TextView) card.findViewById(R.id.package_title)).getText()).append(':')
                    .append(((RecyclerView) card.findViewById(R.id.package_channels)).getChildCount()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void packagesWithTheirChannelsOpenTheirDetailsAndPurchasePage() {
        ChoosePackageActivity all = Robolectric.buildActivity(ChoosePackageActivity.class).setup().get();
        assertEquals("Sports Pack:2;Movie Pack:1;Everything:4;", cards(all));

        Intent fromChannel = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("selected_channel_id", 3).putExtra("selected_channel_name", "Cinema Gold");
        ChoosePackageActivity withChannel = Robolectric.buildActivity(ChoosePackageActivity.class, fromChannel).setup().get();
        // With channel 3 selected, Sports Pack drops out and only the packages whose channels
        // include it remain.
        assertEquals("Movie Pack:1;Everything:4;", cards(withChannel));
        // The breadcrumbs name the channel the chooser was opened from.
        assertEquals(" / Cinema Gold / Packages", ((TextView) withChannel.findViewById(R.id.breadcrumbs_more)).getText().toString());

        ((RecyclerView) withChannel.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        Intent chosen = shadowOf(withChannel).getNextStartedActivity();
        assertEquals(PackageDetailsActivity.class.getName(), chosen.getComponent().getClassName());
        PackageDetailsActivity details = Robolectric.buildActivity(PackageDetailsActivity.class, chosen).setup().get();
        // The details view becomes visible once the package has loaded, so the texts are read only
        // after this wait.
        Wait.until(() -> details.findViewById(R.id.package_details).getVisibility() == View.VISIBLE);
        assertEquals("Everything", ((TextView) details.findViewById(R.id.package_title)).getText().toString());
        assertEquals("24.99", ((TextView) details.findViewById(R.id.package_price)).getText().toString());
        assertEquals(4, ((RecyclerView) details.findViewById(R.id.package_channels)).getChildCount());
        // The package id 3 in this address matches the one the buy button opens below.
        assertEquals("Visit 127.0.0.1:8990/web/packages/3 to get a package with this content.",
                ((TextView) details.findViewById(R.id.package_purchase_instructions)).getText().toString());
        // No one is signed in here, and the subscribed mark stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.package_subscribed).getVisibility());

        details.findViewById(R.id.package_buy).performClick();
        Intent page = shadowOf(details).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8990/web/packages/3", page.getStringExtra(WebViewActivity.ARG_URL));
    }

    @Test
    public void leavingWhileThePackagesLoadAndComingBackShowsThem() {
        ActivityController<ChoosePackageActivity> controller = Robolectric.buildActivity(ChoosePackageActivity.class).create().start().resume();
        // The screen is stopped while the packages request is in flight; after the restart all
        // three cards must still appear.
        controller.pause().stop();
        controller.restart().resume().visible();
        assertEquals("Sports Pack:2;Movie Pack:1;Everything:4;", cards(controller.get()));
    }
}
