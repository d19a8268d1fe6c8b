/*
 * Checks that a store blog link opens an HTML page screen. Its toolbar must show the article title
 * and its WebView must get the article body. A tap on a product link in that body must be caught
 * and must open the product details screen instead. The server is started and the config loaded
 * before the link is followed, and the server is stopped after each test.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HTMLActivityTest {

    /**
     * Runs after every test, whether it passed or failed, so the next test class can start the
     * server again on the same port.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** A tap on a link in the page, as the WebView hands it to its client. */
    private static WebResourceRequest linkTap(String url) {
        // Only the six members the client may read are answered: a GET of the main frame with a
        // user gesture, no redirect and no headers, as a real tap would give.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void articlePageShowsItsTitleAndBodyAndAStoreProductLinkOpensTheProductScreen() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        ContentSteps.followStoreLink("http://127.0.0.1:18080/blogs/lookbook/wedding-season", "");
        // The blog link first opens a screen that finishes itself once the page is resolved. The
        // test waits for that, then takes the next started screen as the page.
        Activity blog = BehindGate.openNextStarted();
        assertTrue(BehindGate.waitFor(blog::isFinishing));

        Activity page = BehindGate.openNextStarted();

        assertTrue(page instanceof HTMLActivity);
        assertEquals("Dressing for the wedding season", ((TextView) page.findViewById(R.id.text_view_toolbar_title)).getText().toString());
        WebView webView = page.findViewById(R.id.webview);
        // The shadow records the last loadDataWithBaseURL call, so the HTML given to the view can
        // be read without rendering. The relative href shows the body is passed on as the server
        // sent it.
        String shown = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Pair a <a href=\"/products/bagh-phulkari-dupatta\">Bagh dupatta</a> with a plain kurta."));

        // True means the client took the tap itself instead of letting the WebView follow it. The
        // product handle is taken from the last path segment of the link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                linkTap("http://127.0.0.1:18080/products/bagh-phulkari-dupatta")));
        Intent product = BehindGate.nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("bagh-phulkari-dupatta", product.getStringExtra("product_handle"));
    }
}
