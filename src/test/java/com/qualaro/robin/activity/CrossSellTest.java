/*
 * Checks the cross-sell list of related products on the product page and in the cart, with the
 * server started and the store config loaded before each test. crossSell waits for the list to be
 * shown with at least one row, then reads each row's product_text in list order. Product ids 1001,
 * 1006 and 1008 are catalogue entries of the backend that these tests rely on.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrossSellTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The product names shown in the cross-sell list, once it is filled. */
    private static List<String> crossSell(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.crosssell_listview);
        // The wait's result is not asserted. If the list never fills, an empty list is returned
        // and the caller's assertion reports it with the names shown.
        BehindGate.waitFor(() -> list.isShown() && list.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.product_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void productPageListsThePicksForTheProductAndOpensTheTappedOne() throws Exception {
        Activity kurta = ContentSteps.openProduct("1001");

        List<String> shown = crossSell(kurta);
        assertTrue(shown.toString(), shown.contains("Bagh Phulkari Dupatta") && shown.contains("Punjabi Jutti"));

        // Tapping a row starts product details without opening it.
        BrowseViews.tapCell(kurta.findViewById(R.id.crosssell_listview), "Punjabi Jutti", R.id.parent);
        // peekNextStartedActivity reads the intent but leaves it queued, so openNextStarted below
        // still opens it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("1008", next.getStringExtra("productID"));
        // The source extra tags the visit as coming from cross-sell.
        assertEquals("Cross Sell Cart", next.getStringExtra("source"));
        Activity jutti = BehindGate.openNextStarted();
        // The vendor text confirms the opened page loaded the tapped product, not the kurta.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(jutti, "Amritsar Looms")));
    }

    @Test
    public void productWithoutPicksHidesTheSection() throws Exception {
        Activity chiffon = ContentSteps.openProduct("1006");

        View section = chiffon.findViewById(R.id.linear_horrizontal_list);
        // A product with no picks hides the whole horizontal section, not just the list inside it.
        assertTrue(BehindGate.waitFor(() -> section.getVisibility() == View.GONE));
    }

    @Test
    public void cartListsTheStorePicks() throws Exception {
        Activity home = ContentSteps.openHome();
        // The plus-minus trigger on the home cell puts the jutti in the cart, so the cart has a
        // line to show picks beside.
        BrowseViews.cell(BrowseViews.root(home), "Punjabi Jutti", R.id.parent).findViewById(R.id.plus_minus_trigger_layout).performClick();
        home.findViewById(R.id.cartButton).performClick();
        Activity cart = BehindGate.openNextStarted();

        List<String> shown = crossSell(cart);
        // The cart's picks differ from the kurta's, since the cart lists the store-wide ones.
        assertTrue(shown.toString(), shown.contains("Bagh Phulkari Dupatta") && shown.contains("Embroidered Potli Bag"));
    }
}
