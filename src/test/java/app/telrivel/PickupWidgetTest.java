/*
 * Robolectric tests for store pickup and local delivery in the cart. openCartWithPickup loads the
 * store without delivery pickers, switches the delivery options on, resets StoreListActivity's
 * static calendar and chosen store, adds one line and opens the cart. Tests choose a method, a
 * store or zip, and a date. Then they check out and read the order's custom attributes, or see
 * checkout refused with a message. chooseTheFirstStore leaves the cart for the store list and
 * comes back, pausing and resuming the cart as the system would.
 */
package app.telrivel;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStoreWithoutDeliveryPickers;
import static com.qualaro.robin.activity.CheckoutSteps.nextWeekday;
import static com.qualaro.robin.activity.CheckoutSteps.openCartController;
import static com.qualaro.robin.activity.CheckoutSteps.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.Product2;
import app.network.ApiCallback;
import app.session.StoreSession;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.StoreListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PickupWidgetTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static ActivityController<CartActivity> openCartWithPickup() throws Exception {
        loadStoreWithoutDeliveryPickers();
        FeatureFlags.telrivelDeliveryOptionsEnabled = true;
        // Static state on StoreListActivity is reset so that no calendar or store choice carries
        // over from an earlier test; -1 means no store is chosen.
        StoreListActivity.storeResponse = new TelrivelClient.PickupCalendar();
        StoreListActivity.selectedStoreIndex = -1;
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        return openCartController();
    }

    /**
     * Runs the main looper after the click so that the work it posted has finished before the test
     * goes on.
     */
    private static void click(CartActivity cart, int id) {
        cart.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store list the cart's store button opens, its first store chosen, back on the cart. */
    private static void chooseTheFirstStore(ActivityController<CartActivity> controller) throws Exception {
        CartActivity cart = controller.get();
        click(cart, R.id.pickup_store_choose);
        // The cart is paused while the store list is in front and resumed once the list finishes,
        // as it would be in use.
        controller.pause();
        StoreListActivity stores = BehindGate.openNextStarted(shown -> true);
        ListView list = stores.findViewById(R.id.store_lists);
        // The test waits until the list holds both stores and shows text, so the click below hits
        // a loaded row.
        assertTrue(BehindGate.waitFor(() -> list.getAdapter().getCount() == 2 && !BehindGate.texts(stores).isEmpty()));
        shadowOf(list).performItemClick(0);
        // Choosing a store finishes the list and returns to the cart.
        assertTrue(stores.isFinishing());
        controller.resume();
        assertTrue(BehindGate.waitFor(() -> cart.findViewById(R.id.pickup_schedule_frame).isShown()));
    }

    @Test
    public void storePickupChosenInTheCartBecomesTheOrdersAddressAndTagsTheStoreCart() throws Exception {
        ActivityController<CartActivity> controller = openCartWithPickup();
        CartActivity cart = controller.get();
        click(cart, R.id.pickup_method_pickup);
        chooseTheFirstStore(controller);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(cart).toString().contains("Rang Threads Hall Bazaar")));

        // A Monday is chosen; that day offers four time slots in the spinner.
        pickDate(cart, R.id.pickup_date_text, nextWeekday(Calendar.MONDAY));
        Spinner times = cart.findViewById(R.id.pickup_time_spinner);
        assertEquals(4, times.getAdapter().getCount());
        cart.findViewById(R.id.checkout_button).performClick();

        // Checkout starts LoginActivity, and the order is read only after that start.
        assertEquals(LoginActivity.class.getName(), BehindGate.waitForNextStarted().getComponent().getClassName());
        Order order = FeatureFlags.getCurrentOrder();
        assertEquals("pickup", order.customAttributes.getString("Checkout-Method"));
        // L1 is the location id of the first store in the list.
        assertEquals("L1", order.customAttributes.getString("Pickup-Location-Id"));
        assertEquals(times.getSelectedItem().toString(), order.customAttributes.getString("Pickup-Time"));
        assertTrue(order.storePickup);
        // With pickup, the order's shipping address is the chosen store's address.
        assertEquals("22 Hall Bazaar", order.getShippingAddress().getAddress1());
        Product2 last = order.orderedItems.get(order.orderedItems.size() - 1);
        AtomicReference<JSONObject> storeCart = new AtomicReference<>();
        // The callback stores the fetched cart in an AtomicReference, which gives the anonymous
        // class a final holder to write into while the test waits.
        StoreSession.fetchCart(true, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                storeCart.set(result);
            }
        });
        assertTrue(BehindGate.waitFor(() -> storeCart.get() != null));
        // The last ordered line is tagged with the store cart's token, and the store cart holds
        // exactly one item.
        assertEquals(storeCart.get().getString("token"), last.customAttributes.getString("_TelrivelId"));
        assertEquals(1, storeCart.get().getJSONArray("items").length());
    }

    @Test
    public void localDeliveryNeedsAZipThatTheStoreDeliversTo() throws Exception {
        CartActivity cart = openCartWithPickup().get();
        click(cart, R.id.pickup_method_delivery);
        EditText zip = cart.findViewById(R.id.pickup_zip_input);

        // The store does not deliver to this zip, so checking it shows a refusal dialog and leaves
        // the schedule hidden.
        zip.setText("110001");
        click(cart, R.id.pickup_zip_check);
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(cart, "We do not deliver to this zip code yet.")));
        ShadowDialog.getLatestDialog().dismiss();
        // checkout gives null when checkout is refused, and the cart asks for a zip check instead.
        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, cart.getString(R.string.pickup_check_zip_message)));
        ShadowDialog.getLatestDialog().dismiss();

        // The store delivers to this zip, so the schedule frame appears and a date can be picked.
        zip.setText("143006");
        click(cart, R.id.pickup_zip_check);
        assertTrue(BehindGate.waitFor(() -> cart.findViewById(R.id.pickup_schedule_frame).isShown()));
        pickDate(cart, R.id.pickup_date_text, nextWeekday(Calendar.THURSDAY));
        cart.findViewById(R.id.checkout_button).performClick();
        BehindGate.waitForNextStarted();
        Order order = FeatureFlags.getCurrentOrder();
        assertEquals("delivery", order.customAttributes.getString("Checkout-Method"));
        // On the Thursday chosen, the delivery time saved is the 10:00 - 13:00 slot.
        assertEquals("10:00 - 13:00", order.customAttributes.getString("Delivery-Time"));
        assertTrue(!order.storePickup);
    }

    @Test
    public void pickupDateOnADayTheStoreIsClosedIsRefused() throws Exception {
        ActivityController<CartActivity> controller = openCartWithPickup();
        CartActivity cart = controller.get();
        chooseTheFirstStore(controller);

        // The store is closed on Sundays, so the picked date is refused with a message instead of
        // being kept.
        pickDate(cart, R.id.pickup_date_text, nextWeekday(Calendar.SUNDAY));

        assertTrue(BehindGate.shows(cart, cart.getString(R.string.pickup_date_unavailable_message)));
        ShadowDialog.getLatestDialog().dismiss();
        // With no valid date kept, checkout is refused and the cart asks for a slot to be chosen.
        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, cart.getString(R.string.pickup_choose_slot_message)));
    }
}
