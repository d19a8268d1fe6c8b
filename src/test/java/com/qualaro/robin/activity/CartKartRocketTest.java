/*
 * Runs the cart's checkout for a store whose platform goes through a website cart filled by form
 * posts, without reaching that website. openKartRocketCart sets the platform, the cart page's
 * alrKRCheckout flag and a two-line cart, then swaps in a CheckoutSteps.PostKeepingWebView that
 * records posts. checkout taps the button, checks the empty-cart route was loaded first, then
 * replays finished pages through CheckoutSteps.finishKartRocketPages until an activity starts.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.openCartController;
import static com.qualaro.robin.activity.CheckoutSteps.storedLines;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.core.model.AppConstants;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.StandInServer;

/**
 * KartRocket checkout without the KartRocket website: the hidden web view's page loads are played
 * back as the web engine would report them.
 */
@RunWith(RobolectricTestRunner.class)
public class CartKartRocketTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * The cast holds only for carts built by openKartRocketCart, which installs the recording
     * view.
     */
    private static CheckoutSteps.PostKeepingWebView engine(CartActivity cart) {
        return (CheckoutSteps.PostKeepingWebView) cart.webView;
    }

    private static Intent checkout(CartActivity cart) {
        cart.findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must load the empty-cart route first; finishKartRocketPages then reports that
        // URL finished, and after it the posted URL up to five times.
        assertEquals(AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_EMPTY_CART, shadowOf(engine(cart)).getLastLoadedUrl());
        return CheckoutSteps.finishKartRocketPages(cart.webViewClient, engine(cart));
    }

    private static ActivityController<CartActivity> openKartRocketCart(boolean itemByItem) throws Exception {
        loadStore();
        AppConstants.STORE_PLATFORM = "KartRocket";
        // With the flag true the cart posts each line on its own, two posts for this two-line
        // cart; false sends both lines in one payload.
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("alrKRCheckout", itemByItem);
        // The first line's option string becomes the "option" object of its payload entry; the
        // second has none and its entry carries no option.
        addToCart(line("51", "\"227\":\"15\"", "Size: M", "Cotton Kurta", 899f, 999f, 2, 9),
                line("52", "", "", "Woollen Stole", 499f, 499f, 1, 9));
        ActivityController<CartActivity> controller = openCartController();
        CartActivity cart = controller.get();
        // Swapped in after setup so the cart's later loads and posts land on the recording view,
        // which gets the cart's own client.
        cart.webView = new CheckoutSteps.PostKeepingWebView(cart);
        cart.webView.setWebViewClient(cart.webViewClient);
        return controller;
    }

    @Test
    public void checkoutFillsTheWebsiteCartThenOpensItsCheckoutPage() throws Exception {
        CartActivity cart = openKartRocketCart(false).get();

        Intent browser = checkout(cart);

        // One post holding both lines: product 51 with quantity 2 and its option object, product
        // 52 with quantity 1.
        assertEquals("[payload={\"products\":[{\"product_id\":\"51\",\"quantity\":\"2\",\"option\":{\"227\":\"15\"}},"
                + "{\"product_id\":\"52\",\"quantity\":\"1\"}]}]", engine(cart).posts.toString());
        assertEquals(AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART, engine(cart).postedUrl);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(AppConstants.STORE_URL + "/checkout?source=app", browser.getStringExtra("url"));

        BrowserActivity page = BehindGate.open(browser, shown -> true);
        WebView pageView = page.findViewById(R.id.webview);
        // Finishing the website's checkout success route in the browser empties the cart stored on
        // the phone.
        shadowOf(pageView).getWebViewClient()
                .onPageFinished(pageView, AppConstants.STORE_URL + "/index.php?route=checkout/success");
        assertEquals("[]", storedLines().toString());
    }

    @Test
    public void itemByItemCheckoutCanBeStartedAgainAfterComingBack() throws Exception {
        ActivityController<CartActivity> controller = openKartRocketCart(true);
        CartActivity cart = controller.get();

        checkout(cart);
        assertEquals(2, engine(cart).posts.size());
        // Pausing and resuming stands for coming back from the browser; the second checkout adds
        // two more posts, four in all, and still starts BrowserActivity.
        controller.pause().resume();

        Intent again = checkout(cart);

        assertEquals(4, engine(cart).posts.size());
        assertEquals(BrowserActivity.class.getName(), again.getComponent().getClassName());
    }
}
