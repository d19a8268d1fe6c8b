/*
 * Checks the blog list screen when it is opened from a home entry, from a link to a blog, from a
 * link to one article, and from a link to a blog the store lacks. Before each test the server
 * starts and the config loads, and after each test the server stops. Assertions read the texts the
 * screen shows and the intent it starts next.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BlogListActivityTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Follows url as a store link with an empty second argument, then returns whichever activity
     * that link started, so tests can check which screen the link reached.
     */
    private static Activity openLink(String url) throws Exception {
        ContentSteps.followStoreLink(url, "");
        return BehindGate.openNextStarted();
    }

    @Test
    public void blogFromTheHomeListShowsTheArticlesNewestFirstAndATapOpensTheArticle() throws Exception {
        Activity home = ContentSteps.openHome("Our Journal");

        BrowseViews.tap(BrowseViews.root(home), "Our Journal");
        Activity blog = BehindGate.openNextStarted();

        assertTrue(blog instanceof BlogListActivity);
        // The articles can appear after the screen opens, so the test waits for the article
        // expected last before it reads the shown texts.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(blog, "Caring for your Phulkari")));
        List<String> texts = BehindGate.texts(blog);
        // Newest first means "Bagh or Phulkari?" must come before "Caring for your Phulkari" in
        // display order; the whole text list is the failure message.
        assertTrue(texts.toString(), texts.indexOf("Bagh or Phulkari?") < texts.indexOf("Caring for your Phulkari"));

        BrowseViews.tap(BrowseViews.root(blog), "Caring for your Phulkari");
        Intent article = BehindGate.nextStarted();
        assertEquals(HTMLActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Caring for your Phulkari", article.getStringExtra("title"));
        String html = article.getStringExtra("html");
        // The article reaches HTMLActivity as a title extra and an html extra, and the html must
        // hold the article body wrapped in body and p tags exactly as shown.
        assertTrue(html, html.contains("<body><p>Dry-clean silk floss work, and store it folded in muslin.</p></body>"));
    }

    @Test
    public void linkToABlogListsThatBlogsArticles() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/lookbook");

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(blog, "Dressing for the wedding season")));
        // Only the lookbook blog's articles may show, so an article from the journal must be
        // absent.
        assertTrue(!BehindGate.shows(blog, "Caring for your Phulkari"));
    }

    @Test
    public void linkToAnArticleOpensThatArticleInsteadOfTheList() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/journal/bagh-and-phulkari");

        // A link to one article makes the list screen finish itself and start HTMLActivity with
        // that article's title, rather than showing the list.
        assertTrue(BehindGate.waitFor(blog::isFinishing));
        Intent article = BehindGate.nextStarted();
        assertEquals(HTMLActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Bagh or Phulkari?", article.getStringExtra("title"));
    }

    @Test
    public void blogTheStoreDoesNotHaveShowsTheErrorPopupAndOkClosesTheScreen() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/press");

        // The popup text is the blog_error_message resource; tapping OK on it must leave the
        // screen finishing.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(blog, blog.getString(R.string.blog_error_message))));
        BrowseViews.confirmPopup();
        assertTrue(blog.isFinishing());
    }
}
