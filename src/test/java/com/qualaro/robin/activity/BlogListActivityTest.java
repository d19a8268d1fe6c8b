package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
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

    private static Activity openLink(String url) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openStoreLink(new URI(url), screen, screen, "Home", "");
        return BehindGate.openNextStarted();
    }

    @Test
    public void blogFromTheHomeListShowsTheArticlesNewestFirstAndATapOpensTheArticle() throws Exception {
        Activity home = ContentSteps.openHome("Our Journal");

        ContentSteps.tapRow(home, "Our Journal");
        Activity blog = BehindGate.openNextStarted();

        assertTrue(blog instanceof BlogListActivity);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(blog).contains("Caring for your Phulkari")));
        List<String> texts = BehindGate.texts(blog);
        assertTrue(texts.toString(), texts.indexOf("Bagh or Phulkari?") < texts.indexOf("Caring for your Phulkari"));

        ContentSteps.tapRow(blog, "Caring for your Phulkari");
        Intent article = ContentSteps.nextStarted();
        assertEquals(HTMLActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Caring for your Phulkari", article.getStringExtra("title"));
        String html = article.getStringExtra("html");
        assertTrue(html, html.contains("<body><p>Dry-clean silk floss work, and store it folded in muslin.</p></body>"));
    }

    @Test
    public void linkToABlogListsThatBlogsArticles() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/lookbook");

        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(blog).contains("Dressing for the wedding season")));
        assertTrue(!BehindGate.texts(blog).contains("Caring for your Phulkari"));
    }

    @Test
    public void linkToAnArticleOpensThatArticleInsteadOfTheList() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/journal/bagh-and-phulkari");

        assertTrue(BehindGate.waitFor(blog::isFinishing));
        Intent article = ContentSteps.nextStarted();
        assertEquals(HTMLActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Bagh or Phulkari?", article.getStringExtra("title"));
    }

    @Test
    public void blogTheStoreDoesNotHaveShowsTheErrorPopupAndOkClosesTheScreen() throws Exception {
        Activity blog = openLink("http://127.0.0.1:18080/blogs/press");

        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(blog).contains(blog.getString(R.string.blog_error_message))));
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.ok_button).performClick();
        assertTrue(blog.isFinishing());
    }
}
