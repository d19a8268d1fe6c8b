package com.qualaro.robin.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAddressApi;
import app.session.CustomerAuth;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The steps the checkout tests share: the store behind the gate with its cart, the customer signed
 * in through the app's Storefront login, and the cart screen's checkout tap.
 */
final class CheckoutSteps {

    private CheckoutSteps() {
    }

    /** The config loaded behind the gate; the delivery pickers and other checkout diversions off. */
    static void shopifyStore() throws Exception {
        BehindGate.loadConfig();
        FeatureFlags.deliveryRegionEnabled = false;
        FeatureFlags.deliverySlotEnabled = false;
        FeatureFlags.telrivelDeliveryOptionsEnabled = false;
        FeatureFlags.multiVendorCheckoutEnabled = false;
        FeatureFlags.customProductOptionsEnabled = false;
        FeatureFlags.autoApplyCouponEnabled = false;
        FeatureFlags.webAppleGooglePayEnabled = false;
        AppConstants.IS_LIVE_VIDEO_SALE = false;
        OrderSummaryActivity.couponCode = "";
        UserSession.logoutUser();
        CartRepository.clearCart(MyApplication.getInstance().database);
    }

    /** Signs the customer in the way LoginActivity does on a Shopify store. */
    static UserSession signIn(String email, String password) {
        AtomicBoolean done = new AtomicBoolean();
        CustomerAuth.login(email, password, new ApiCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession result) {
                done.set(true);
            }
        });
        assertTrue("sign-in", BehindGate.waitFor(done::get));
        return UserSession.getCurrentUser();
    }

    /** A cart line as the product page stores it: the chosen variant in the quantity asked. */
    static Product2 addToCart(String productId, String variantId, String name, String vendor, float price, int quantity) {
        Product2 line = new Product2();
        line.setProductID(productId);
        line.setOptionString(variantId);
        line.setName(name);
        line.setVendor(vendor);
        line.setSellingPrice(price);
        line.setRetailPrice(price);
        line.setOriginalSellingPrice(price);
        line.setQuantity(quantity);
        CartRepository.addToCart(line, MyApplication.getInstance().database);
        return line;
    }

    static int cartLines() {
        return CartRepository.getCartItemCount(new DatabaseHelper(MyApplication.getInstance()));
    }

    /** Builds, starts and shows the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T show(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Shows the activity the app started last from this one, or fails when it started none. */
    static <T extends Activity> T showNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        return show(next);
    }

    /** Opens the cart and taps its checkout button; returns the cart screen. */
    static CartActivity checkoutFromCart() throws Exception {
        CartActivity cart = show(new Intent(MyApplication.getInstance(), CartActivity.class));
        cart.findViewById(R.id.checkout_button).performClick();
        ShadowLooper.idleMainLooper();
        return cart;
    }

    /** Taps a row of a list with an item-click listener, laid out first so that its rows exist. */
    static void tapRow(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Saves a further address of the signed-in customer the way NewAddressActivity does. */
    static Address saveAddress(String address1, String city, String zip) {
        Address address = new Address();
        address.setFirstName(UserSession.getCurrentUser().firstName);
        address.setLastName(UserSession.getCurrentUser().lastName);
        address.setAddress1(address1);
        address.setAddress2("");
        address.setCity(city);
        address.setState("Punjab");
        address.setCountry("India");
        address.setZipcode(zip);
        address.setPhone("9800000002");
        AtomicReference<Address> saved = new AtomicReference<>();
        CustomerAddressApi.createAddress(address, new ApiCallback<Address>() {
            @Override
            public void onSuccess(Address result) {
                UserSession.getCurrentUser().addressList.add(result);
                saved.set(result);
            }
        });
        assertTrue("address saved", BehindGate.waitFor(() -> saved.get() != null));
        return saved.get();
    }

    static void deleteAddress(Address address) {
        AtomicBoolean done = new AtomicBoolean();
        CustomerAddressApi.deleteAddress(address.getAddressID(), new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                done.set(true);
            }
        });
        BehindGate.waitFor(done::get);
    }
}
