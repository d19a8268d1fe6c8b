package com.qualaro.robin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecentlyViewedTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static Activity shown(Activity page) {
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(page).contains("Recently Viewed")));
        return page;
    }

    @Test
    public void productFromAGridShowsItsGroupAsRelatedAndViewsAreRememberedNewestFirst() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        Activity home = BehindGate.openNextStarted();

        Taps.tapCell(home, "Mirror Work Anarkali", R.id.parent);
        Activity anarkali = shown(BehindGate.openNextStarted());
        List<String> related = Taps.listAfter(anarkali, "Related Products");
        assertTrue(related.toString(), related.contains("Punjabi Jutti") && related.contains("Chiffon Embroidered Dupatta"));
        assertTrue(Taps.listAfter(anarkali, "Recently Viewed").contains("Mirror Work Anarkali"));

        Taps.tapCell(anarkali, "Punjabi Jutti", R.id.parent);
        Activity jutti = shown(BehindGate.openNextStarted());
        List<String> recent = Taps.listAfter(jutti, "Recently Viewed");
        assertTrue(recent.toString(), recent.indexOf("Punjabi Jutti") >= 0
                && recent.indexOf("Punjabi Jutti") < recent.indexOf("Mirror Work Anarkali"));

        Activity homeAgain = BehindGate.open(new Intent(home, HomeActivity.class));
        List<String> texts = BehindGate.texts(homeAgain);
        int title = texts.indexOf("Recently Viewed");
        assertTrue(texts.toString(), title >= 0 && texts.lastIndexOf("Punjabi Jutti") > title
                && texts.lastIndexOf("Punjabi Jutti") < texts.lastIndexOf("Mirror Work Anarkali"));
    }

    /** Its own configuration gives it a fresh process: no product list has been tapped since the start. */
    @Test
    @Config(instrumentedPackages = "app.core.model")
    public void productOpenedBeforeAnyListIsStillRememberedAndShowsNoRelatedProducts() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));
        ((EditText) search.findViewById(R.id.suggestion_product_textview)).setText("bagh");
        ListView suggestions = search.findViewById(R.id.search_listview);
        assertTrue(BehindGate.waitFor(() -> suggestions.getChildCount() > 0));
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        Activity page = shown(BehindGate.openNextStarted());

        assertTrue(Taps.listAfter(page, "Recently Viewed").contains("Bagh Phulkari Dupatta"));
        assertFalse(BehindGate.texts(page).contains("Related Products"));
    }
}
