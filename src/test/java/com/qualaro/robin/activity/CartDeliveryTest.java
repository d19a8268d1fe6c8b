package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.nextWeekday;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static com.qualaro.robin.activity.CheckoutSteps.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import app.core.model.FeatureFlags;
import app.core.model.Order;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartDeliveryTest {

    /**
     * Captured at construction, before phoneInTheStoresZone runs, so stopServer can restore it;
     * the JVM default zone is process-wide and would otherwise leak into later test classes.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    /** The customer's phone keeps the store's time, so a picked day is the store's day at any hour. */
    @Before
    public void phoneInTheStoresZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * Runs after a failing test too, so the server is stopped and the zone restored before the
     * next test.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static CartActivity openCartWithAreas() throws Exception {
        loadStore();
        // Arguments follow CheckoutSteps.line: product id, variant id, variant title, name,
        // selling and retail price of 1199, quantity 1 and stock 5.
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        Spinner areas = cart.findViewById(R.id.area_spinner);
        assertTrue(BehindGate.waitFor(() -> areas.getAdapter() != null && areas.getAdapter().getCount() == 3));
        return cart;
    }

    private static void chooseArea(CartActivity cart, int position) {
        ((Spinner) cart.findViewById(R.id.area_spinner)).setSelection(position);
        // Idling the main looper lets the queued selection callback run, so the delivery options
        // react before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void areaDateAndSlotChosenInTheCartTravelWithTheOrder() throws Exception {
        CartActivity cart = openCartWithAreas();
        // The dump of the screen's texts is the failure message, so a miss shows what the cart
        // held instead.
        assertTrue(BehindGate.texts(cart).toString(), BehindGate.shows(cart, "Choose your area"));

        chooseArea(cart, 1);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.delivery_options_layout).getVisibility());
        // nextWeekday starts three days ahead: run on a Monday it returns that week's Thursday;
        // run on a Thursday, three days on is Sunday and the loop walks on to the next Thursday,
        // seven days away.
        Calendar thursday = nextWeekday(Calendar.THURSDAY);
        pickDate(cart, R.id.date_text, thursday);
        Spinner slots = cart.findViewById(R.id.time_slot_spinner);
        assertTrue(BehindGate.waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == 2));

        Intent next = checkout(cart);

        // loadStore signs everyone out, and with no one signed in the screen started after
        // checkout is LoginActivity.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Order order = FeatureFlags.getCurrentOrder();
        String date = new SimpleDateFormat("EEE MMM dd yyyy").format(thursday.getTime());
        // The slot's dash becomes "and" and every space a plus, so a slot of "10:00 - 13:00" ends
        // as "10:00+and+13:00" after "+between+".
        String request = (date + " between " + slots.getSelectedItem()).replace("-", "and").replace(" ", "+");
        // The order keeps the same plus-joined text that is appended to the checkout URL below.
        assertEquals(request, order.customAttributes.getString("local_delivery_request"));
        assertTrue(order.shopifyWebCheckoutURL, order.shopifyWebCheckoutURL.contains("&attributes[delivery_area]=Amritsar%20City"));
        assertTrue(order.shopifyWebCheckoutURL, order.shopifyWebCheckoutURL.contains("&attributes[local_delivery_request]=" + request));
    }

    @Test
    public void aDayWithOneSlotHasThatSlotChosen() throws Exception {
        CartActivity cart = openCartWithAreas();
        chooseArea(cart, 1);
        pickDate(cart, R.id.date_text, nextWeekday(Calendar.WEDNESDAY));
        Spinner slots = cart.findViewById(R.id.time_slot_spinner);
        assertTrue(BehindGate.waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == 1));

        // With one slot for the day, the spinner already holds it as the selected item, with no
        // tap needed.
        assertEquals("10:00 - 13:00", slots.getSelectedItem());
        assertEquals(LoginActivity.class.getName(), checkout(cart).getComponent().getClassName());
    }

    @Test
    public void checkoutWaitsForAnAreaThenADateThenASlot() throws Exception {
        CartActivity cart = openCartWithAreas();

        // Checkout is refused in order: with no area, CheckoutSteps.checkout finds no started
        // activity and the area message shows; then the date, then the slot.
        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, cart.getString(R.string.invalid_delivery_area_message)));

        chooseArea(cart, 1);
        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, cart.getString(R.string.invalid_delivery_date_message)));

        pickDate(cart, R.id.date_text, nextWeekday(Calendar.SUNDAY));
        // The chosen Sunday has no slot, so a notice appears instead of the slot list.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(cart, "There is no delivery slot on this day.")));
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, cart.getString(R.string.invalid_delivery_slot_message)));
    }

    @Test
    public void anotherAreaReloadsTheSlotsOfTheChosenDate() throws Exception {
        CartActivity cart = openCartWithAreas();
        chooseArea(cart, 1);
        pickDate(cart, R.id.date_text, nextWeekday(Calendar.MONDAY));
        Spinner slots = cart.findViewById(R.id.time_slot_spinner);
        assertTrue(BehindGate.waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == 2));

        // Changing the area while Monday stays picked reloads that day's slots; the second area
        // has none on Monday, so the notice shows and the slot row is GONE.
        chooseArea(cart, 2);

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(cart, "There is no delivery slot on this day.")));
        assertEquals(View.GONE, cart.findViewById(R.id.time_slot_layout).getVisibility());
    }
}
