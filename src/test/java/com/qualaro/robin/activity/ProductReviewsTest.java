/*
 * Robolectric tests of product reviews: opening the review list from a product's rating count,
 * sending the review dialog as a guest or as a signed-in customer, and the dialog's checks on the
 * rating and the email. Each test opens a product page through ContentSteps while the server is
 * running. It drives views by id and then waits on BehindGate until the expected text, toast or
 * started activity appears. The signed-in user is static UserSession state, so it is cleared both
 * before and after each test; a login left by one test would otherwise change which dialog fields
 * another test sees.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.core.model.UserSession;

import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductReviewsTest {

    @Before
    public void startServer() throws Exception {
        // The server is started before the config is loaded and before any page opens; the
        // after-method stops it again.
        StandInServer.start();
        BehindGate.loadConfig();
        UserSession.setCurrentUser(null);
    }

    @After
    public void stopServer() {
        UserSession.setCurrentUser(null);
        StandInServer.stop();
    }

    @Test
    public void theRatingOfAProductOpensItsReviews() throws Exception {
        Activity page = ContentSteps.openProduct("1001");
        TextView count = page.findViewById(R.id.rating_count_textview);
        // The wait lets the page fill in its rating before the count is read, and asserting its
        // result turns a timeout into a failure instead of a read of an empty view.
        assertTrue(BehindGate.waitFor(() -> count.isShown()));
        // The whole text is compared, spaces included: product 1001 is expected to carry two
        // reviews on the server.
        assertEquals(" (2 reviews) ", count.getText().toString());

        count.performClick();
        // The click only starts an activity; openNextStarted returns it as an Activity whose texts
        // can be read.
        Activity reviews = BehindGate.openNextStarted();

        assertTrue(reviews instanceof ReviewActivity);
        List<String> texts = BehindGate.texts(reviews);
        // Passing texts.toString() as the message prints every text of the screen when the check
        // fails.
        assertTrue(texts.toString(), texts.contains("Phulkari Embroidered Kurta"));
        assertTrue(texts.toString(), texts.contains("4.0"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Lovely work", "Runs small", "Order one size up.")));
    }

    @Test
    public void aReviewWrittenOnTheProductPageIsListedForIt() throws Exception {
        Activity page = ContentSteps.openProduct("1003");
        View write = page.findViewById(R.id.write_review);
        assertTrue(BehindGate.waitFor(() -> write.isShown()));
        write.performClick();

        // getLatestDialog returns the form the click just showed, so the fields below are found in
        // the dialog and not in the page.
        Dialog form = ShadowDialog.getLatestDialog();
        ((RatingBar) form.findViewById(R.id.review_rating_bar)).setRating(4f);
        type(root(form), R.id.title_edittext, "Beautiful flare");
        type(root(form), R.id.name_edittext, "Gurpreet");
        type(root(form), R.id.email_edittext, "gurpreet@example.com");
        type(root(form), R.id.review_description, "The mirror work catches the light.");
        form.findViewById(R.id.rate_btn).performClick();

        // The toast signals that the server took the review; settle then lets the remaining work
        // end before the page is checked for a leftover progress text.
        assertTrue(BehindGate.waitFor(() -> "Thanks for your review!".equals(ShadowToast.getTextOfLatestToast())));
        BehindGate.settle();
        assertTrue(BehindGate.texts(page).toString(), !BehindGate.shows(page, "Please wait…"));
        // Opening product 1003 a second time reads its reviews again, so the new count shows that
        // the review was kept.
        Activity again = ContentSteps.openProduct("1003");
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(again, " (1 reviews) ")));
    }

    @Test
    public void aReviewNeedsARatingAndAValidEmailFromASignedOutCustomer() throws Exception {
        Activity page = ContentSteps.openProduct("1003");
        page.findViewById(R.id.write_review).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        View submit = form.findViewById(R.id.rate_btn);
        type(root(form), R.id.title_edittext, "Nice");
        type(root(form), R.id.name_edittext, "Gurpreet");
        type(root(form), R.id.review_description, "Good.");

        // The rating is still zero and the email is empty, so this first click tests the rating
        // check on its own.
        submit.performClick();
        // The message is looked for among the page's texts, not the dialog's.
        assertTrue(BehindGate.shows(page, "Please give a rating"));

        ((RatingBar) form.findViewById(R.id.review_rating_bar)).setRating(5f);
        // With the rating set, an address without an at sign is the only field left to refuse.
        type(root(form), R.id.email_edittext, "gurpreet.example.com");
        submit.performClick();
        assertTrue(BehindGate.shows(page, "Please enter a valid email"));
        BehindGate.settle();
        // No toast after settling shows that neither click sent a review.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInCustomerReviewsUnderTheirOwnName() throws Exception {
        // The customer is signed in before the page opens, so the dialog is built for a known
        // user.
        UserSession.initCurrentUserForLogin(new JSONObject().put("id", "5001").put("email", "asha@example.com")
                .put("first_name", "Asha").put("last_name", "Verma"));
        Activity page = ContentSteps.openProduct("1003");
        page.findViewById(R.id.write_review).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // A signed-in customer gets no name or email fields, so neither is typed below.
        assertEquals(View.GONE, form.findViewById(R.id.name_edittext).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.email_edittext).getVisibility());

        ((RatingBar) form.findViewById(R.id.review_rating_bar)).setRating(5f);
        type(root(form), R.id.title_edittext, "Stunning");
        type(root(form), R.id.review_description, "Worth every rupee.");
        form.findViewById(R.id.rate_btn).performClick();
        assertTrue(BehindGate.waitFor(() -> "Thanks for your review!".equals(ShadowToast.getTextOfLatestToast())));

        Activity again = ContentSteps.openProduct("1003");
        TextView count = again.findViewById(R.id.rating_count_textview);
        assertTrue(BehindGate.waitFor(() -> count.isShown()));
        count.performClick();
        Activity reviews = BehindGate.openNextStarted();
        // The review list shows the account's first and last names joined, though no name was
        // typed.
        assertTrue(BehindGate.texts(reviews).containsAll(Arrays.asList("Asha Verma", "Stunning")));
    }

}
