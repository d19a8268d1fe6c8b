package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.core.data.prefs.PrefsStore;
import app.core.model.ActionData;
import app.core.model.Product2;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

/** The steps a customer or the merchant takes to the shop's screens: home, a product, a link, the store profile. */
public final class ContentSteps {

    private ContentSteps() {
    }

    /** Home as the splash opens it, settled. */
    public static HomeActivity openHome() throws Exception {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        return BehindGate.openNextStarted();
    }

    /** Home as the splash opens it, once it shows the text. */
    public static HomeActivity openHome(String shownText) throws Exception {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        return BehindGate.openNextStarted(home -> BehindGate.shows(home, shownText));
    }

    /** Home as the splash opens it, kept as its controller (to see it rebuilt), once it shows the text. */
    public static ActivityController<HomeActivity> openHomeController(String shownText) {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, BehindGate.nextStarted()).setup();
        assertTrue(BehindGate.texts(controller.get()).toString(),
                BehindGate.waitFor(() -> BehindGate.shows(controller.get(), shownText)));
        return controller;
    }

    /** The product page as a list of the app opens it, settled. */
    public static ProductDetailsActivity openProduct(String productId) throws Exception {
        NavigationHelper.openProductDetails(BehindGate.hostScreen(), productId, "Home");
        return BehindGate.openNextStarted();
    }

    /** A link to the store followed from a screen of the app; the app then starts the screen the link names. */
    public static void followStoreLink(String url, String title) throws Exception {
        Activity screen = BehindGate.hostScreen();
        NavigationHelper.openStoreLink(new URI(url), screen, screen, "Home", title);
    }

    /** A menu action as the store config names it. */
    public static ActionData menuAction(String type, String value, String name) {
        ActionData action = new ActionData();
        action.setType(type);
        action.setValue(value);
        action.setName(name);
        return action;
    }

    /** A product as the backend serves it to the app. */
    public static Product2 product(String id) {
        AtomicReference<Product2> product = new AtomicReference<>();
        ApiClient.fetchProductBy("productID", id, new ApiCallback<Product2>() {
            @Override
            public void onSuccess(Product2 result) {
                product.set(result);
            }
        });
        assertTrue(BehindGate.waitFor(() -> product.get() != null));
        return product.get();
    }

    /** The merchant's profile of a remembered store in the preview app, as the store picker opens it. */
    public static ClientProfileActivity openStoreProfile(String appId) throws Exception {
        ClientProfileActivity.store = null;
        PrefsStore.putString("APP_ID", appId);
        return BehindGate.open(new Intent(MyApplication.getInstance(), ClientProfileActivity.class).putExtra("appid", appId));
    }
}
