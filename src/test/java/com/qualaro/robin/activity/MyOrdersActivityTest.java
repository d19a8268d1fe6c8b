/*
 * Checks the account page's orders list against the orders a server returns. It covers their order
 * and texts, the status link that opens in the in-app browser, and reordering into the cart. It
 * also covers the message shown when fetching fails and the empty state. Orders load
 * asynchronously, so each test waits for a visible result. twoOrdersOfTheAccount holds the test
 * until both rows of the two-order customer are laid out, and only then are rows indexed by
 * position.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.StandInServer;

/** The orders of the account page, their status pages and reordering. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersActivityTest {

    @Before
    public void startServer() throws Exception {
        // One test stops the server itself after this, to force a failed fetch.
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The account page, then its orders row. */
    private static Activity ordersOfTheAccount() throws Exception {
        Activity account = AccountSteps.open(MyAccountActivity.class, null);
        account.findViewById(R.id.orders_layout).performClick();
        return BehindGate.openNextStarted(shown -> true);
    }

    /** The orders of the account page, once the two orders of the customer have come. */
    private static Activity twoOrdersOfTheAccount() throws Exception {
        Activity orders = ordersOfTheAccount();
        RecyclerView list = orders.findViewById(R.id.orders_listview);
        // Both checks are needed: the adapter is set only once the orders arrive, and the two
        // children exist only after layout, which row() relies on.
        assertTrue(BehindGate.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2));
        return orders;
    }

    private static View row(Activity orders, int position) {
        // getChildAt counts laid-out children, so a position here is a row on screen.
        return ((RecyclerView) orders.findViewById(R.id.orders_listview)).getChildAt(position);
    }

    @Test
    public void listsTheOrdersTracksOneAndReordersAnother() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Activity orders = twoOrdersOfTheAccount();
        List<String> texts = BehindGate.texts(orders);
        // The newer order is listed above the older one, so row 0 is the newer order.
        assertTrue(texts.toString(), texts.indexOf("#1002") < texts.indexOf("#1001"));
        assertTrue(texts.toString(), texts.contains("Pending"));
        assertTrue(texts.toString(), texts.contains("Paid"));
        assertTrue(texts.toString(), texts.contains("2024-05-18"));

        row(orders, 0).findViewById(R.id.orderstatus_layout).performClick();
        Intent status = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), status.getComponent().getClassName());
        // Row 0's status row opens that order's status page from the server in the in-app browser.
        assertEquals("http://127.0.0.1:18080/orders/5002/status", status.getStringExtra("url"));

        row(orders, 1).findViewById(R.id.reorder_text).performClick();
        assertEquals(CartActivity.class.getName(), BehindGate.waitForNextStarted().getComponent().getClassName());
        // Reordering the older order stores each of its lines once, by variant and quantity.
        assertEquals("[20013x1, 20041x1]", CheckoutSteps.storedLines().toString());
        // no discount on the order: Cart Total is the lines' total
        CartActivity cart = CheckoutSteps.openCart();
        assertEquals("₹4698.00", ((TextView) cart.findViewById(R.id.mrp_total_textview)).getText().toString());
        assertEquals("-₹0.00", ((TextView) cart.findViewById(R.id.discount_total_textview)).getText().toString());
    }

    @Test
    public void reorderingTwiceKeepsOneLinePerVariant() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Activity orders = twoOrdersOfTheAccount();

        // The second reorder of the same order adds to the line it already made, ending at
        // quantity 2 rather than two lines.
        for (int i = 0; i < 2; i++) {
            row(orders, 0).findViewById(R.id.reorder_text).performClick();
            BehindGate.waitForNextStarted();
        }

        assertEquals("[20071x2]", CheckoutSteps.storedLines().toString());
    }

    @Test
    public void ordersThatCannotBeFetchedEndTheWaitWithAMessage() throws Exception {
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        Activity account = AccountSteps.open(MyAccountActivity.class, null);
        // Stopping the server after the account page has opened makes only the orders fetch fail.
        StandInServer.stop();
        account.findViewById(R.id.orders_layout).performClick();
        Activity orders = BehindGate.openNextStarted(shown -> true);

        assertTrue(BehindGate.waitFor(() -> orders.getString(R.string.generic_error_message).equals(ShadowToast.getTextOfLatestToast())));
        // The failure must also close the wait dialog and hide the progress wheel, so the screen
        // is not left waiting.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, orders.findViewById(R.id.progress_wheel).getVisibility());
    }

    @Test
    public void aCustomerWithoutOrdersSeesTheEmptyList() throws Exception {
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        Activity orders = ordersOfTheAccount();

        // A customer with no orders sees the empty layout, and the list itself is hidden.
        assertTrue(BehindGate.waitFor(() -> orders.findViewById(R.id.empty_orders_layout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, orders.findViewById(R.id.orders_listview).getVisibility());
    }

    @Test
    public void aCustomerRegisteredInTheAppSeesTheEmptyList() throws Exception {
        // A customer created in the app has no orders on the server, so the same empty layout
        // appears.
        AccountSteps.signUpNew("Meher", "Gill");
        Activity orders = ordersOfTheAccount();

        assertTrue(BehindGate.waitFor(() -> orders.findViewById(R.id.empty_orders_layout).getVisibility() == View.VISIBLE));
    }
}
