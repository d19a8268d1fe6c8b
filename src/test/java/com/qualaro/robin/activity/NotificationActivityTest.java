/*
 * Opens the home screen with a notifications item and taps it. It then checks that the
 * notifications list shows the store's notifications, and that tapping one opens its product with
 * the product id and the source the list passes.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void notificationsFromTheHomeListShowTheStoreNotificationsAndATapOpensItsAction() throws Exception {
        // Unlike the other screen tests, this one starts the server and loads the config inside
        // the test; the after method still stops it.
        StandInServer.start();
        BehindGate.loadConfig();
        Activity home = ContentSteps.openHome("Notifications");

        BrowseViews.tap(BrowseViews.root(home), "Notifications");
        Activity notifications = BehindGate.openNextStarted();

        assertTrue(notifications instanceof NotificationActivity);
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(notifications, "Back in stock")));
        List<String> texts = BehindGate.texts(notifications);
        assertTrue(texts.toString(), texts.contains("Festive edit is live"));
        assertTrue(texts.toString(), texts.contains("The Bagh Phulkari dupatta is back."));

        // performItemClick(1) taps the second row, whose action is a product page.
        shadowOf((ListView) notifications.findViewById(R.id.notif_list)).performItemClick(1);
        Intent product = BehindGate.nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1004", product.getStringExtra("productID"));
        assertEquals("Notification Activity", product.getStringExtra("source"));
    }
}
