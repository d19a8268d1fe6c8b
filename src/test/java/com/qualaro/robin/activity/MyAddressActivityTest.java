/*
 * Drives the address screens through Robolectric against a server started before each test, and
 * checks results in three places: the list's rows, the signed-in UserSession, and a fresh sign-in
 * that reports what the shop holds. The helpers run in a fixed order. A customer is signed up or
 * in, the account page's address row opens the list, and the list's new address button opens the
 * form. Saving the form and confirming its popup finishes the form and returns to the list. Other
 * tests cover choosing an address for checkout, the form's validation and how the static store
 * platform decides where addresses are kept.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.string;
import static com.qualaro.robin.activity.BrowseViews.confirmPopup;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static com.qualaro.robin.activity.BrowseViews.type;
import static com.qualaro.robin.activity.BrowseViews.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAuth;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

/** The addresses of the account page and of the checkout. */
@RunWith(RobolectricTestRunner.class)
public class MyAddressActivityTest {

    @Before
    public void startServer() throws Exception {
        // Each test gets a running server and a freshly loaded config before any screen opens.
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The account page, then its address row. */
    private static Activity addressesOfTheAccount() throws Exception {
        Activity account = AccountSteps.open(MyAccountActivity.class, null);
        // Clicking the row starts the list, and the activity started by that click is the one
        // returned.
        account.findViewById(R.id.address_layout).performClick();
        return BehindGate.openNextStarted(shown -> true);
    }

    /** Fills the new address form once the store's countries have come, and saves it. */
    private static void save(Activity form, String address1, String city, String zip, String phone) {
        // Waits for the country label to read India so the fields are typed only after the
        // countries arrive; if they never do, the assertion fails instead of saving a half-loaded
        // form.
        assertTrue(BehindGate.waitFor(() -> "India".contentEquals(((TextView) form.findViewById(R.id.country_textview)).getText())));
        type(root(form), R.id.address_edittext, address1);
        type(root(form), R.id.city_edittext, city);
        type(root(form), R.id.postal_code_edittext, zip);
        type(root(form), R.id.phone_edittext, phone);
        form.findViewById(R.id.save_button).performClick();
    }

    /** The list's new address button, the form filled and saved, its popup confirmed; back on the list. */
    private static Activity addOnTheForm(Activity addresses, String address1, String city, String zip, String phone,
                                         int savedMessage) throws Exception {
        addresses.findViewById(R.id.new_address_button).performClick();
        Activity form = BehindGate.openNextStarted(shown -> true);
        save(form, address1, city, zip, phone);
        // The expected text is passed in because it differs by platform: the account-page tests,
        // the backend-kept platform and the phone-kept platform each expect their own message.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(form, string(savedMessage))));
        confirmPopup();
        // Confirming the popup must finish the form, and only then is the list taken back as the
        // current activity.
        assertTrue(form.isFinishing());
        return BehindGate.back();
    }

    /** The customer's addresses as the shop now holds them. */
    private static List<Address> addressesInTheShop() {
        UserSession user = UserSession.getCurrentUser();
        // A one-element array lets the anonymous callback hand its result to the waiting lambda,
        // which can only capture effectively final locals.
        UserSession[] fresh = new UserSession[1];
        // Signing in again reads the addresses from the server rather than the cached session.
        // Only success is handled, so a failed sign-in leaves the slot null and the wait below
        // fails the test.
        CustomerAuth.login(user.email, "new-pass-1", new ApiCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession signedIn) {
                fresh[0] = signedIn;
            }
        });
        assertTrue(BehindGate.waitFor(() -> fresh[0] != null));
        return fresh[0].addressList;
    }

    private static int rows(Activity addresses) {
        // Counts adapter entries rather than drawn children, so rows off screen still count.
        return ((ListView) addresses.findViewById(R.id.address_list)).getAdapter().getCount();
    }

    @Test
    public void addsAnAddressFromTheAccountPage() throws Exception {
        AccountSteps.signUpNew("Navneet", "Sidhu");
        Activity addresses = addressesOfTheAccount();
        // A fresh sign-up starts with no rows.
        assertEquals(0, rows(addresses));

        addresses = addOnTheForm(addresses, "7 Mall Road", "Ludhiana", "141001", "9811122233", R.string.address_update_success_message);
        assertEquals(1, rows(addresses));
        withText(root(addresses), "7 Mall Road");
        // The first address saved becomes the session's default address.
        assertEquals("7 Mall Road", UserSession.getCurrentUser().defaultAddress.getAddress1());
        List<Address> inShop = addressesInTheShop();
        assertEquals(1, inShop.size());
        // The form was given no state, yet the shop's copy carries one, and the zip typed on the
        // form comes back unchanged.
        assertEquals("Punjab", inShop.get(0).getState());
        assertEquals("141001", inShop.get(0).getZipcode());
    }

    @Test
    public void editsAndDeletesAnAddress() throws Exception {
        AccountSteps.signUpNew("Jaspreet", "Bains");
        Activity addresses = addOnTheForm(addressesOfTheAccount(), "3 Civil Lines", "Jalandhar", "144001", "9822233344",
                R.string.address_update_success_message);

        // findViewById returns the first match, which with a single address is that address's edit
        // button.
        addresses.findViewById(R.id.edit_button).performClick();
        Activity edit = BehindGate.openNextStarted(shown -> true);
        assertEquals("3 Civil Lines", ((TextView) edit.findViewById(R.id.address_edittext)).getText().toString());
        // Street and phone stay the same while city and zip change, so the city checks below can
        // only pass through the update.
        save(edit, "3 Civil Lines", "Phagwara", "144401", "9822233344");
        // An edit shows a different message from an add, which tells the two save paths apart.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(edit, string(R.string.address_updation_text))));
        confirmPopup();
        addresses = BehindGate.back();
        // The test requires the form's static savedAddress to be empty once the edit is done.
        assertNull(NewAddressActivity.savedAddress);
        assertEquals("Phagwara", UserSession.getCurrentUser().defaultAddress.getCity());
        assertEquals("Phagwara", addressesInTheShop().get(0).getCity());

        addresses.findViewById(R.id.delete_button).performClick();
        confirmPopup();
        // addresses was reassigned, so the lambda captures this final copy instead.
        Activity shown = addresses;
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(shown, string(R.string.address_deleted_message))));
        assertEquals(0, rows(addresses));
        // Deleting the only address leaves no default locally and no address on the server.
        assertNull(UserSession.getCurrentUser().defaultAddress);
        assertTrue(addressesInTheShop().isEmpty());
    }

    @Test
    public void theCheckoutTakesTheChosenAddress() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        // An empty order is set first so the chosen address has an order to be stored on.
        FeatureFlags.setCurrentOrder(new Order());
        Activity addresses = AccountSteps.open(MyAddressActivity.class, "cart");

        addresses.findViewById(R.id.done_button).performClick();
        // Done with nothing chosen only prompts, and no activity is started until a row has been
        // tapped.
        assertTrue(BehindGate.shows(addresses, string(R.string.choose_address_text)));
        assertNull(BehindGate.nextStarted());
        confirmPopup();

        tap(root(addresses), "12 Lawrence Road");
        addresses.findViewById(R.id.done_button).performClick();

        // Once a row is tapped, done moves on to the order summary and copies that address onto
        // the current order.
        assertEquals(OrderSummaryActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        assertEquals("12 Lawrence Road", FeatureFlags.getCurrentOrder().getShippingAddress().getAddress1());
    }

    @Test
    public void theFormFollowsTheStoresAddressRules() throws Exception {
        AccountSteps.signUpNew("Manjit", "Dhillon");
        Activity form = AccountSteps.open(NewAddressActivity.class, "myaccount");

        // Each save carries exactly one bad field: an empty street, then a five-digit phone, then
        // a four-digit zip. Each gives its own message, and its popup is confirmed before the next
        // try.
        save(form, "", "Moga", "142001", "9833344455");
        assertTrue(BehindGate.shows(form, string(R.string.enter_address_message)));
        confirmPopup();
        save(form, "5 GT Road", "Moga", "142001", "98333");
        assertTrue(BehindGate.shows(form, string(R.string.enter_phone_message)));
        confirmPopup();
        save(form, "5 GT Road", "Moga", "1420", "9833344455");
        assertTrue(BehindGate.shows(form, string(R.string.enter_zipcode_message)));
        confirmPopup();

        // None of the three tries was accepted: the form stays open and the session holds no
        // addresses.
        assertFalse(form.isFinishing());
        assertTrue(UserSession.getCurrentUser().addressList.isEmpty());
    }

    @Test
    public void storeHippoKeepsTheAddressesWithTheStoreBackend() throws Exception {
        // The platform setting is static and decides where addresses are kept; this value keeps
        // them with the store backend.
        AppConstants.STORE_PLATFORM = "StoreHippo";
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        Activity addresses = addOnTheForm(addressesOfTheAccount(), "9 Model Town", "Patiala", "147001", "9844455566",
                R.string.address_updation_text);
        assertEquals(1, rows(addresses));

        // Signing in again reloads the session from the backend, so the saved address must come
        // back with the customer's full name on it.
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        assertEquals("9 Model Town", UserSession.getCurrentUser().defaultAddress.getAddress1());
        assertEquals("Gurpreet Kaur", UserSession.getCurrentUser().defaultAddress.getName());
        addresses = addressesOfTheAccount();
        addresses.findViewById(R.id.delete_button).performClick();
        confirmPopup();
        Activity shown = addresses;
        // This platform confirms a deletion with its own message, different from the one in the
        // edit-and-delete test.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(shown, string(R.string.address_deleted_success_message))));
        assertNull(UserSession.getCurrentUser().defaultAddress);

        // A third sign-in shows that the deletion reached the backend.
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        assertTrue(UserSession.getCurrentUser().addressList.isEmpty());
    }

    @Test
    public void otherPlatformsKeepTheAddressesOnThePhone() throws Exception {
        // With this platform and native checkout off, addresses stay on the device.
        AppConstants.STORE_PLATFORM = "BigCommerce";
        FeatureFlags.nativeCheckoutEnabled = false;
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        Activity addresses = addOnTheForm(addressesOfTheAccount(), "2 Rose Garden", "Patiala", "147002", "9855566677",
                R.string.shipping_address_update_success_message);
        withText(root(addresses), "2 Rose Garden");

        addresses.findViewById(R.id.delete_button).performClick();
        confirmPopup();

        // The row goes at once, with no wait for a server reply, and reopening the list from the
        // account page still finds none.
        assertEquals(0, rows(addresses));
        assertEquals(0, rows(addressesOfTheAccount()));
    }
}
