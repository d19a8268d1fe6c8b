package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.core.model.Product2;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.session.CustomerAuth;

import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The steps a customer takes to the content screens: home, then a row of its lists. */
public final class ContentSteps {

    private ContentSteps() {
    }

    /** Home as the splash opens it, once its lists are shown. */
    public static Activity openHome(String rowShown) throws Exception {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        Activity home = BehindGate.openNextStarted();
        assertTrue(rowShown + " not shown", BehindGate.waitFor(() -> listWith(home.getWindow().getDecorView(), rowShown) != null));
        return home;
    }

    /** Taps the row that shows this text in one of the screen's lists. */
    public static void tapRow(Activity activity, String text) {
        AdapterView<?> list = listWith(activity.getWindow().getDecorView(), text);
        if (list == null) {
            throw new AssertionError("No row \"" + text + "\" shown");
        }
        shadowOf(list).clickFirstItemContainingText(text);
    }

    /** Taps the view with cellId that holds a shown text reading exactly text. */
    public static void tapCell(View root, String text, int cellId) {
        View view = find(root, text);
        while (view != null && view.getId() != cellId) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" shown in a cell");
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A customer signed in through the app's Storefront sign-in. */
    public static void signIn(String email, String password) {
        AtomicReference<UserSession> customer = new AtomicReference<>();
        CustomerAuth.login(email, password, new ApiCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession user) {
                customer.set(user);
            }
        });
        assertTrue(BehindGate.waitFor(() -> customer.get() != null));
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

    /** The activity the app started last, without opening it. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AdapterView<?> listWith(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AdapterView && shadowOf((AdapterView<?>) view).findIndexOfItemContainingText(text) >= 0) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
