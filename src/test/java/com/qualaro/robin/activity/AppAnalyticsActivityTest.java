/*
 * A single Robolectric test. It records analytics events for one product, opens App Analytics from
 * the store profile, and checks that the Wishlist tab shows that product with its count.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void analyticsFromTheStoreProfileShowTheCustomersRecordedActivityByTab() throws Exception {
        // Started in the test, not in a Before, and stopped in stopServer even when the test
        // fails.
        StandInServer.start();
        Product2 jutti = ContentSteps.product("1008");
        AnalyticsTracker.sendMostFavoriteProduct(jutti);
        // Sent twice, so the Wishlist count is expected to read 2.
        AnalyticsTracker.sendMostFavoriteProduct(jutti);
        AnalyticsTracker.sendAddToCartProduct(jutti);
        Activity profile = ContentSteps.openStoreProfile("teststore");

        profile.findViewById(R.id.appanalytics_layout).performClick();
        Activity analytics = BehindGate.openNextStarted();

        assertTrue(analytics instanceof AppAnalyticsActivity);
        ViewPager tabs = analytics.findViewById(R.id.vpProductAnalytics);
        // Five tabs; index 1 is the Wishlist.
        assertEquals(5, tabs.getAdapter().getCount());
        assertEquals("Wishlist", tabs.getAdapter().getPageTitle(1));
        tabs.setCurrentItem(1);
        // Idling the main looper lets the chosen page lay out before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = BehindGate.texts(analytics);
        // The "2" may match any text on screen, not only this product's count.
        assertTrue(texts.toString(), texts.contains("Punjabi Jutti") && texts.contains("2"));
    }
}
