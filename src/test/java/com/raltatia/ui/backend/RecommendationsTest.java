/*
 * Tests the application's Recommendations: refreshIfNeeded loads items from the server and calls
 * its listener, getNext walks the items in order, and a second refreshIfNeeded soon after reuses
 * the list instead of fetching it again.
 */
package com.raltatia.ui.backend;

import static org.junit.Assert.assertEquals;

import com.raltatia.ui.Wait;
import com.raltatia.ui.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Test
    public void refreshFillsTheItemsOnceAnHour() {
        Wait.freshBackend();
        Recommendations recommendations = ((MyApplication) RuntimeEnvironment.getApplication()).getRecommendations();
        AtomicInteger refreshed = new AtomicInteger();

        recommendations.refreshIfNeeded(r -> refreshed.incrementAndGet());
        Wait.until(() -> refreshed.get() == 1);
        assertEquals(4, recommendations.getItems().size());
        assertEquals(10, recommendations.getRotationInterval());
        // getNext(true) gives the first item's text here and the plain getNext() the following
        // one, so the two calls pin the rotation order.
        assertEquals("The headlines, every hour", recommendations.getNext(true).getTextSmall());
        assertEquals("Life below the waves", recommendations.getNext().getTextSmall());

        // a fresh list is handed back at once, without asking the server
        recommendations.refreshIfNeeded(r -> refreshed.incrementAndGet());
        // The count reaches 2 with no Wait.until, so this listener call has to happen
        // synchronously inside refreshIfNeeded.
        assertEquals(2, refreshed.get());
    }
}
