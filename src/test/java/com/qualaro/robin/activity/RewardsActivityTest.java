/*
 * Robolectric tests of the rewards screen reached from the account page. They cover the current
 * credit and its history, copying and redeeming a credit code, the empty state for a newly
 * registered customer, and the earned and spent totals shown when the flits flag is on instead of
 * rewardify. Each test signs in through AccountSteps, opens the account page, taps its rewards row
 * and waits until the screen is ready. The coupon code is a static field of OrderSummaryActivity,
 * and the flags are static fields of FeatureFlags, so the tests set and read them directly.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import standin.backend.StandInServer;

/** The store credit of the account page. */
@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The account page, then its rewards row, once the credit has come. */
    private static Activity rewardsOfTheAccount() throws Exception {
        // The screen counts as ready once the history list has an adapter; the empty-state test
        // uses this same wait.
        return rewardsOfTheAccount(shown -> ((ListView) shown.findViewById(R.id.credit_history_list)).getAdapter() != null);
    }

    /**
     * The predicate decides when openNextStarted returns the rewards screen.
     */
    private static Activity rewardsOfTheAccount(Predicate<Activity> ready) throws Exception {
        Activity account = AccountSteps.open(MyAccountActivity.class, null);
        account.findViewById(R.id.rewards_layout).performClick();
        return BehindGate.openNextStarted(ready);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View historyRow(Activity rewards) {
        ListView list = rewards.findViewById(R.id.credit_history_list);
        // getView(0, null, list) builds the first history row from the adapter on demand, so the
        // row can be checked and tapped even if the list has not laid it out; each call builds a
        // new view.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void showsTheCreditAndCopiesACode() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Activity rewards = rewardsOfTheAccount();

        assertTrue(text(rewards, R.id.current_credit_textview), text(rewards, R.id.current_credit_textview).contains("250"));
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.transaction_history_container).getVisibility());
        // The returned view is unused; the call looks for the code inside the row.
        BrowseViews.withText(historyRow(rewards), "CREDIT-3F9A");

        historyRow(rewards).findViewById(R.id.rewards_copy).performClick();

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CREDIT-3F9A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also sets the static coupon code, besides the clipboard.
        assertEquals("CREDIT-3F9A", OrderSummaryActivity.couponCode);
    }

    @Test
    public void redeemingACodeGivesItsCreditBack() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Activity rewards = rewardsOfTheAccount();
        // The coupon is set as if it had been copied, so the test can check that redeeming clears
        // it.
        OrderSummaryActivity.couponCode = "CREDIT-3F9A";

        historyRow(rewards).findViewById(R.id.rewards_redeem).performClick();

        // Redeeming removes the only history entry, so the empty frame appears, and the credit
        // rises from 250 to 350, giving back 100.
        assertTrue(BehindGate.waitFor(() -> rewards.findViewById(R.id.empty_reward_frame).getVisibility() == View.VISIBLE));
        assertTrue(text(rewards, R.id.current_credit_textview), text(rewards, R.id.current_credit_textview).contains("350"));
        assertEquals("", OrderSummaryActivity.couponCode);
    }

    @Test
    public void aCustomerRegisteredInTheAppHasNoCreditYet() throws Exception {
        AccountSteps.signUpNew("Kirat", "Grewal");
        Activity rewards = rewardsOfTheAccount();

        assertEquals(View.VISIBLE, rewards.findViewById(R.id.empty_reward_frame).getVisibility());
    }

    @Test
    public void flitsShowsEarnedSpentAndCurrentCredit() throws Exception {
        // Rewardify is turned off so that the flits layout is used; only the flits flag is
        // restored in the finally block.
        FeatureFlags.rewardifyFlagEnabled = false;
        FeatureFlags.flitsEnabled = true;
        try {
            AccountSteps.signIn("asha@example.com", "asha-pass-1");
            Activity rewards = rewardsOfTheAccount();

            assertEquals(View.VISIBLE, rewards.findViewById(R.id.earned_credit_container).getVisibility());
            // The totals agree: 350 earned minus 100 spent leaves the current credit of 250.
            assertTrue(text(rewards, R.id.earned_credit_textview).startsWith("350"));
            assertTrue(text(rewards, R.id.spent_credit_textview).startsWith("100"));
            assertTrue(text(rewards, R.id.current_credit_textview).startsWith("250"));
            BrowseViews.withText(historyRow(rewards), "Store credit redeemed");
        } finally {
            FeatureFlags.flitsEnabled = false;
        }
    }
}
