/*
 * Robolectric tests for price conversion. Before each test the server is started, the config is
 * loaded, the static CurrencyRates.rates is cleared and reloaded, and the test waits until the
 * rates are set. Choosing USD on home stores the code, rebuilds home and shows the converted
 * price. Choosing a code with no rate leaves prices in the store currency.
 */
package app.shop.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.core.data.prefs.PrefsStore;

import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.utils.PriceFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyRatesTest {

    @Before
    public void loadConfigAndRates() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        // rates is static, so it is cleared before loading; otherwise the wait could pass on a
        // value left by an earlier test.
        CurrencyRates.rates = null;
        CurrencyRates.load();
        assertTrue(BehindGate.waitFor(() -> CurrencyRates.rates != null));
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void choosingACurrencyOnHomeRebuildsHomeWithThePricesInThatCurrency() throws Exception {
        ActivityController<HomeActivity> controller = ContentSteps.openHomeController("Currency");
        HomeActivity home = controller.get();
        // The screen's texts are the failure message, so a missing price shows what the page held
        // instead.
        assertTrue(BehindGate.texts(home).toString(), BehindGate.shows(home, "\u20b94599.00"));

        BrowseViews.tap(BrowseViews.root(home), "Currency");
        AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
        // In this list, USD is the fourth item at index 3, and that is the item clicked.
        assertEquals("USD", currencies.getListView().getAdapter().getItem(3));
        shadowOf(currencies).clickOnItem(3);

        // Picking a currency replaces the home activity, so the test waits for a new instance
        // before checking the stored code.
        assertTrue(BehindGate.waitFor(() -> controller.get() != home));
        assertEquals("USD", PrefsStore.getString("selected_currency_code"));
        HomeActivity rebuilt = controller.get();
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(rebuilt, "$55.28")));
    }

    @Test
    public void pricesStayInTheStoreCurrencyUntilACurrencyWithARateIsChosen() {
        assertEquals("\u20b94599.00", PriceFormatter.formatPrice(4599f));

        // JPY is stored, but prices still format in rupees, as the test name says, until a
        // currency with a rate is chosen.
        PrefsStore.putString("selected_currency_code", "JPY");
        assertEquals("\u20b94599.00", PriceFormatter.formatPrice(4599f));
    }
}
