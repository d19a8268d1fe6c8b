/*
 * Robolectric tests of the search screen. Typing a term shows suggestions, and submitting it opens
 * the results with a lowercased keyword and the title as typed. Submitted terms are remembered, a
 * one-letter term is not searched, rows from an earlier term still work after a later term finds
 * nothing, and a spoken term fills the box. The tests open SearchActivity directly or from the
 * home search button and set the box text. They then wait for the suggestion, keyword or product
 * rows before tapping rows and reading the next started intent.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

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
public class SearchActivityTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // A list with no adapter yet counts as zero rows, so waitFor can poll before the first
        // results come.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void typedTermShowsSuggestionsAndSubmittingListsTheResultsAndRemembersTheTerm() throws Exception {
        Activity home = ContentSteps.openHome();
        home.findViewById(R.id.searchButton).performClick();
        SearchActivity search = BehindGate.openNextStarted();
        EditText box = search.findViewById(R.id.suggestion_product_textview);

        // Setting the text starts the lookup, and the wait on rows > 0 holds until it is answered.
        box.setText("Phulkari");
        assertTrue(BehindGate.waitFor(() -> rows(search, R.id.search_listview) > 0));
        List<String> shown = BehindGate.texts(search);
        assertTrue(shown.toString(), shown.contains("Bagh Phulkari Dupatta"));
        assertTrue(shown.toString(), shown.contains("Silk Phulkari Dupatta"));
        assertTrue(shown.toString(), shown.contains("Phulkari Embroidered Kurta"));
        // The lowercase keyword row is shown next to the product names.
        assertTrue(shown.toString(), shown.contains("phulkari"));

        // The keyboard's search action submits the term; its intent is checked before the results
        // screen is opened from it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent submitted = BehindGate.nextStarted();
        assertEquals("phulkari", submitted.getStringExtra("keyword"));
        // The keyword is lowercased while the title keeps the term as typed: "Phulkari" gives the
        // keyword "phulkari".
        assertEquals("Phulkari", submitted.getStringExtra("toolbarTitle"));
        Activity results = BehindGate.open(submitted, opened -> BehindGate.shows(opened, "Silk Phulkari Dupatta"));
        assertTrue(BehindGate.shows(results, "Bagh Phulkari Dupatta"));

        // A fresh search screen shows exactly one remembered term, the one just submitted.
        Activity again = BehindGate.open(new Intent(search, SearchActivity.class));
        assertEquals(1, rows(again, R.id.search_lists));
        assertTrue(BehindGate.shows(again, "Phulkari"));
    }

    @Test
    public void oneLetterIsNotSearchedAndATappedKeywordIsSearchedAsIs() throws Exception {
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));
        EditText box = search.findViewById(R.id.suggestion_product_textview);

        // A single letter is too short, so the search action starts nothing.
        box.setText("s");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(null, BehindGate.nextStarted());

        box.setText("Silk");
        ListView keywords = search.findViewById(R.id.keyword_listview);
        // The keyword rows are filled in later, so the row is waited for before it is tapped.
        assertTrue(BehindGate.waitFor(() -> BrowseViews.find(keywords, "silk") != null));
        BrowseViews.tap(keywords, "silk");
        Intent results = BehindGate.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("silk", results.getStringExtra("keyword"));
    }

    @Test
    public void theProductRowShownOpensItsProductAfterALaterTermFindsNone() throws Exception {
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));
        EditText box = search.findViewById(R.id.suggestion_product_textview);
        box.setText("jutti");
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(search, "Punjabi Jutti")));
        box.setText("lehenga");
        // settle lets the empty lookup for the second term finish, so the tap below tests a row
        // left from the first term.
        BehindGate.settle();

        BrowseViews.tap(BrowseViews.root(search), "Punjabi Jutti");
        // The row opens its product by id; 1008 is the jutti's id on the server.
        assertEquals("1008", BehindGate.nextStarted().getStringExtra("productID"));
    }

    @Test
    public void theKeywordRowShownIsSearchedAfterALaterTermFindsNone() throws Exception {
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));
        EditText box = search.findViewById(R.id.suggestion_product_textview);
        box.setText("jutti");
        ListView keywords = search.findViewById(R.id.keyword_listview);
        assertTrue(BehindGate.waitFor(() -> BrowseViews.find(keywords, "jutti") != null));
        box.setText("lehenga");
        BehindGate.settle();

        BrowseViews.tap(keywords, "jutti");
        assertEquals("jutti", BehindGate.nextStarted().getStringExtra("keyword"));
    }

    @Test
    public void spokenTermIsPutInTheBoxAndLooksUpSuggestionsWithoutSubmitting() throws Exception {
        Activity search = BehindGate.open(new Intent(MyApplication.getInstance(), SearchActivity.class));

        search.findViewById(R.id.mic).performClick();
        // The mic asks for speech recognition for a result; clearing the started activities
        // afterwards means nextStarted later sees only what the result itself starts.
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("jutti");
        heard.add("chutney");
        // Two phrases are returned, and the box check below expects only the first one to be used.
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

        assertEquals("jutti", ((EditText) search.findViewById(R.id.suggestion_product_textview)).getText().toString());
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(search, "Punjabi Jutti")));
        // Nothing starts: the spoken term only fills the box and fetches suggestions.
        assertEquals(null, BehindGate.nextStarted());
    }
}
