package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductShareTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The text of the share sheet the app opened last. */
    private static String shared() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareButtonOfTheProductPageSendsItsNameAndPage() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Intent intent = new Intent(MyApplication.getInstance(), ProductDetailsActivity.class);
        intent.putExtra("productID", "1005");
        Activity page = BehindGate.open(intent);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(page).contains("Patiala Weaves")));

        page.findViewById(R.id.shareButton).performClick();

        assertEquals("Check out Silk Phulkari Dupatta on Rang Threads! http://127.0.0.1:18080/products/silk-phulkari-dupatta",
                shared());
    }

    @Test
    public void shareOnAHomeGridCellSendsItsNameAndPage() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        Activity home = BehindGate.openNextStarted();

        Taps.cell(home.getWindow().getDecorView(), "Mirror Work Anarkali", R.id.parent)
                .findViewById(R.id.quick_share_layout).performClick();

        assertEquals("Check out Mirror Work Anarkali on Rang Threads! http://127.0.0.1:18080/products/mirror-work-anarkali",
                shared());
    }

    @Test
    public void shareOnASearchResultCellSendsItsNameAndPage() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Intent search = new Intent(MyApplication.getInstance(), SearchResultsActivity.class);
        search.putExtra("toolbarTitle", "silk");
        search.putExtra("keyword", "silk");
        Activity results = BehindGate.open(search);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(results).contains("Silk Phulkari Dupatta")));

        Taps.cell(results.getWindow().getDecorView(), "Silk Phulkari Dupatta", R.id.parent)
                .findViewById(R.id.quick_share_layout).performClick();

        assertEquals("Check out Silk Phulkari Dupatta on Rang Threads! http://127.0.0.1:18080/products/silk-phulkari-dupatta",
                shared());
    }
}
