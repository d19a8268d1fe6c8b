/*
 * Robolectric tests of the related and recently viewed lists on product pages. A product page is
 * reached by tapping a home grid cell, a related product or a search suggestion. shown() waits for
 * the recently viewed title before any list is read, and listAfter() finds a list through the
 * title view placed just before it in the same parent. Each test starts the server itself rather
 * than in a before-method, and the second test also has its own Config.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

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
        // Once the recently viewed title is shown the lists can be read; the page is returned so
        // that the call can wrap openNextStarted.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(page, "Recently Viewed")));
        return page;
    }

    /** The texts of the list shown right after the title with this text (its next sibling). */
    private static List<String> listAfter(Activity activity, String title) {
        TextView label = BrowseViews.withText(BrowseViews.root(activity), title);
        ViewGroup parent = (ViewGroup) label.getParent();
        // This depends on each list coming straight after its title: index + 1 is the list, and a
        // title that is the last child would give getChildAt a null.
        return BehindGate.texts(parent.getChildAt(parent.indexOfChild(label) + 1));
    }

    @Test
    public void productFromAGridShowsItsGroupAsRelatedAndViewsAreRememberedNewestFirst() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Activity home = ContentSteps.openHome();

        BrowseViews.tapCell(BrowseViews.root(home), "Mirror Work Anarkali", R.id.parent);
        Activity anarkali = shown(BehindGate.openNextStarted());
        List<String> related = listAfter(anarkali, "Related Products");
        // A product opened from the home grid lists other products of its group as related.
        assertTrue(related.toString(), related.contains("Punjabi Jutti") && related.contains("Chiffon Embroidered Dupatta"));
        assertTrue(listAfter(anarkali, "Recently Viewed").contains("Mirror Work Anarkali"));

        BrowseViews.tapCell(BrowseViews.root(anarkali), "Punjabi Jutti", R.id.parent);
        Activity jutti = shown(BehindGate.openNextStarted());
        List<String> recent = listAfter(jutti, "Recently Viewed");
        // Newest first: the jutti, viewed second, must come before the anarkali, and the >= 0
        // check keeps a missing entry (index -1) from passing.
        assertTrue(recent.toString(), recent.indexOf("Punjabi Jutti") >= 0
                && recent.indexOf("Punjabi Jutti") < recent.indexOf("Mirror Work Anarkali"));

        // A home screen opened anew lets its own recently viewed section be checked as well.
        Activity homeAgain = BehindGate.open(new Intent(home, HomeActivity.class));
        List<String> texts = BehindGate.texts(homeAgain);
        int title = texts.indexOf("Recently Viewed");
        // lastIndexOf is used because the anarkali also appears earlier on home, in the grid above
        // the title, so the last matches are the ones in that section.
        assertTrue(texts.toString(), title >= 0 && texts.lastIndexOf("Punjabi Jutti") > title
                && texts.lastIndexOf("Punjabi Jutti") < texts.lastIndexOf("Mirror Work Anarkali"));
    }

    /** Its own configuration gives it a fresh process: no product list has been tapped since the start. */
    @Test
    @Config(instrumentedPackages = "app.core.model")
    public void productOpenedBeforeAnyListIsStillRememberedAndShowsNoRelatedProducts() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        // The search screen is opened directly, so no grid or list has been tapped before the
        // product opens.
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));
        ((EditText) search.findViewById(R.id.suggestion_product_textview)).setText("bagh");
        ListView suggestions = search.findViewById(R.id.search_listview);
        assertTrue(BehindGate.waitFor(() -> suggestions.getChildCount() > 0));
        // Tapping the first suggestion opens a product without going through any product list.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        Activity page = shown(BehindGate.openNextStarted());

        assertTrue(listAfter(page, "Recently Viewed").contains("Bagh Phulkari Dupatta"));
        // With no list behind it, the page has no related section at all.
        assertFalse(BehindGate.shows(page, "Related Products"));
    }
}
