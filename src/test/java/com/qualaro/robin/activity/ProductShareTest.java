/*
 * Robolectric tests of the share controls on the product page, on a home grid cell and on a search
 * result cell. Each tap is expected to open a chooser that wraps a send intent, and the text of
 * that intent names the product and links to its page on the local server. shared() reads that
 * text after the tap, and shareCell finds the cell that shows a given product.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductShareTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The text of the share sheet the app opened last. */
    private static String shared() {
        // Idling the main looper runs the work already posted, so the chooser has been started
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = BehindGate.nextStarted();
        // The outer intent must be the chooser; the send intent with the text sits inside it under
        // EXTRA_INTENT, so a wrong action fails here instead of giving a null text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the share control of the cell that shows the product. */
    private static void shareCell(Activity screen, String product) {
        // The cell is found by the product name among views with the parent id, and the tap goes
        // to its quick share layout.
        BrowseViews.cell(BrowseViews.root(screen), product, R.id.parent).findViewById(R.id.quick_share_layout).performClick();
    }

    @Test
    public void shareButtonOfTheProductPageSendsItsNameAndPage() throws Exception {
        Activity page = ContentSteps.openProduct("1005");

        page.findViewById(R.id.shareButton).performClick();

        assertEquals("Check out Silk Phulkari Dupatta on Rang Threads! http://127.0.0.1:18080/products/silk-phulkari-dupatta",
                shared());
    }

    @Test
    public void shareOnAHomeGridCellSendsItsNameAndPage() throws Exception {
        Activity home = ContentSteps.openHome();

        shareCell(home, "Mirror Work Anarkali");

        assertEquals("Check out Mirror Work Anarkali on Rang Threads! http://127.0.0.1:18080/products/mirror-work-anarkali",
                shared());
    }

    @Test
    public void shareOnASearchResultCellSendsItsNameAndPage() throws Exception {
        Intent search = new Intent(MyApplication.getInstance(), SearchResultsActivity.class);
        search.putExtra("toolbarTitle", "silk");
        search.putExtra("keyword", "silk");
        // The results screen is opened with the search extras directly, skipping the search
        // screen, and is returned once it shows the product to share.
        Activity results = BehindGate.open(search, shown -> BehindGate.shows(shown, "Silk Phulkari Dupatta"));

        shareCell(results, "Silk Phulkari Dupatta");

        assertEquals("Check out Silk Phulkari Dupatta on Rang Threads! http://127.0.0.1:18080/products/silk-phulkari-dupatta",
                shared());
    }
}
