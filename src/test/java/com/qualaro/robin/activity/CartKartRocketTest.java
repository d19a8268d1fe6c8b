package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CartActivityTest.addToCart;
import static com.qualaro.robin.activity.CartActivityTest.line;
import static com.qualaro.robin.activity.CartActivityTest.loadStore;
import static com.qualaro.robin.activity.CartActivityTest.openCartController;
import static com.qualaro.robin.activity.CartActivityTest.storedLines;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.core.model.AppConstants;
import app.core.model.Product2;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInServer;

/**
 * KartRocket checkout without the KartRocket website: the hidden web view's page loads are played
 * back as the web engine would report them.
 */
@RunWith(RobolectricTestRunner.class)
public class CartKartRocketTest {

    /** The web engine's part: a form post is kept, as a page load is. */
    static class Engine extends WebView {
        final List<String> posts = new ArrayList<>();
        String postedUrl;

        Engine(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            postedUrl = url;
            posts.add(new String(postData, StandardCharsets.UTF_8));
        }
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static Engine engine(CartActivity cart) {
        return (Engine) cart.webView;
    }

    /** The engine reports the last page loaded (or posted to) as finished. */
    private static void finishPage(CartActivity cart, String url) {
        cart.webViewClient.onPageFinished(cart.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent checkout(CartActivity cart) {
        cart.findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Engine engine = engine(cart);
        assertEquals(AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_EMPTY_CART, shadowOf(engine).getLastLoadedUrl());
        finishPage(cart, shadowOf(engine).getLastLoadedUrl());
        for (int page = 0; page < 5 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; page++) {
            finishPage(cart, engine.postedUrl);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<CartActivity> openKartRocketCart(boolean itemByItem) throws Exception {
        loadStore();
        AppConstants.STORE_PLATFORM = "KartRocket";
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("alrKRCheckout", itemByItem);
        Product2 kurta = line("51", "\"227\":\"15\"", "Size: M", "Cotton Kurta", 899f, 999f, 2, 9);
        Product2 stole = line("52", "", "", "Woollen Stole", 499f, 499f, 1, 9);
        addToCart(kurta, stole);
        ActivityController<CartActivity> controller = openCartController();
        CartActivity cart = controller.get();
        cart.webView = new Engine(cart);
        cart.webView.setWebViewClient(cart.webViewClient);
        return controller;
    }

    @Test
    public void checkoutFillsTheWebsiteCartThenOpensItsCheckoutPage() throws Exception {
        CartActivity cart = openKartRocketCart(false).get();

        Intent browser = checkout(cart);

        assertEquals("[payload={\"products\":[{\"product_id\":\"51\",\"quantity\":\"2\",\"option\":{\"227\":\"15\"}},"
                + "{\"product_id\":\"52\",\"quantity\":\"1\"}]}]", engine(cart).posts.toString());
        assertEquals(AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART, engine(cart).postedUrl);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(AppConstants.STORE_URL + "/checkout?source=app", browser.getStringExtra("url"));

        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        WebView pageView = findWebView(page.getWindow().getDecorView());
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
        controller.pause().resume();

        Intent again = checkout(cart);

        assertEquals(4, engine(cart).posts.size());
        assertEquals(BrowserActivity.class.getName(), again.getComponent().getClassName());
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
