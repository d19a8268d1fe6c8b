/*
 * Robolectric tests that walk the category tree on the categories page and the category list in
 * the menu drawer down to a leaf category. Before each test StandInServer is started, the config
 * is loaded and home is opened, and after each test the server is stopped. Each test taps views by
 * their visible text. assertOpensCategory then checks the next started intent for
 * SearchResultsActivity with the expected categoryId and toolbarTitle extras. The rebuild test
 * opens its own ActivityController so that it can recreate the screen.
 */
package app.cart;

import static com.qualaro.robin.activity.BehindGate.nextStarted;
import static com.qualaro.robin.activity.BehindGate.openNextStarted;
import static com.qualaro.robin.activity.BehindGate.shows;
import static com.qualaro.robin.activity.BrowseViews.openDrawer;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static com.qualaro.robin.activity.BrowseViews.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.SearchResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.StandInServer;

/**
 * The category tree (the categories page) and the category list (the menu drawer) lead
 * down to a category, which opens its products.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    /**
     * Opened fresh for every test in openHome; the rebuild test does not use it because it needs a
     * controller it can recreate.
     */
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        // Started before the config load and the home open below, and stopped again in stopServer
        // after each test.
        StandInServer.start();
        BehindGate.loadConfig();
        home = ContentSteps.openHome("All Categories");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Reads the next started intent and checks three things: the target class, the categoryId
     * extra and the toolbarTitle extra.
     */
    private static void assertOpensCategory(String id, String name) {
        // When nothing was started, nextStarted yields null (as another test here asserts), and
        // the getComponent call below then fails with a NullPointerException rather than an
        // assertion message.
        Intent opened = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("categoryId"));
        assertEquals(name, opened.getStringExtra("toolbarTitle"));
    }

    @Test
    public void treeUnfoldsAParentAndOpensItsChild() throws Exception {
        tap(root(home), "All Categories");
        // The predicate holds back the returned page until it shows Accessories, so the absence
        // checks below run against loaded data and cannot pass on a page that is still empty.
        Activity page = openNextStarted(shown -> shows(shown, "Accessories"));
        assertFalse("inactive categories are left out", shows(page, "Gift Cards"));
        // Silk Dupattas is a child of Dupattas and stays hidden until its parent is unfolded.
        assertFalse(shows(page, "Silk Dupattas"));

        // Tapping a parent unfolds it in place on the same page; no activity is started, so the
        // next started intent is still the child's.
        tap(root(page), "Dupattas");
        assertTrue(shows(page, "Silk Dupattas"));
        tap(root(page), "Silk Dupattas");
        assertOpensCategory("4005", "Silk Dupattas");
    }

    @Test
    public void listLeadsThroughAParentToItsChildAndBack() throws Exception {
        View menu = openDrawer(home);
        tap(menu, "Dupattas");
        // The child list appears after the tap rather than at once, so the test waits for it
        // before checking that the menu entries are gone.
        BehindGate.waitFor(() -> shows(home, "Silk Dupattas"));
        assertFalse("the child list replaces the menu", shows(home, "My Orders"));

        // The same drawer view reference is tapped again, because the child list is shown inside
        // it.
        tap(menu, "Silk Dupattas");
        assertOpensCategory("4005", "Silk Dupattas");

        // The back image in the drawer returns from the child level to the top-level menu, which
        // brings My Orders back.
        tap(menu.findViewById(R.id.back_image));
        assertTrue(shows(home, "My Orders"));
    }

    @Test
    public void listKeepsTheChildLevelWhenTheScreenIsRebuilt() throws Exception {
        ActivityController<HomeActivity> controller = ContentSteps.openHomeController("All Categories");
        tap(openDrawer(controller.get()), "Dupattas");
        // Every lambda calls controller.get() anew, because recreate replaces the activity
        // instance that get() returns.
        assertTrue(BehindGate.waitFor(() -> shows(controller.get(), "Silk Dupattas")));

        // Destroys and rebuilds the activity, so the check after this passes only if the child
        // level survives the rebuild.
        controller.recreate();

        assertTrue(BehindGate.waitFor(() -> shows(controller.get(), "Silk Dupattas")));
    }

    @Test
    public void listOpensATopCategoryWithoutChildren() throws Exception {
        // Kurtas has no children, so a single tap in the drawer opens its products with id 4001.
        tap(openDrawer(home), "Kurtas");
        assertOpensCategory("4001", "Kurtas");
    }
}
