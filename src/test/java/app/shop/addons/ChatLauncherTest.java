/*
 * A Robolectric test of the chat entry on the home list: tapping it adds a WebView as a new child
 * of the content frame, loaded with the store's chat URL. The first back press removes that view
 * without a toast, and the second back press shows the press-back-to-exit toast while home keeps
 * running.
 */
package app.shop.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.robin.activity.ContentSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatLauncherTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void chatFromTheHomeListOpensTheStoreChatOverHomeAndBackClosesItBeforeLeaving() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Activity home = ContentSteps.openHome("Chat with us");
        ViewGroup content = home.findViewById(android.R.id.content);
        // The child count before the tap is the index the chat view takes once it is added.
        int shown = content.getChildCount();

        BrowseViews.tap(BrowseViews.root(home), "Chat with us");

        assertEquals(shown + 1, content.getChildCount());
        WebView chat = (WebView) content.getChildAt(shown);
        assertEquals("https://tawk.to/chat/rangthreads", shadowOf(chat).getLastLoadedUrl());

        // The first back press only removes the chat view, and shows no exit toast.
        home.onBackPressed();
        assertNull(chat.getParent());
        assertNull(ShadowToast.getLatestToast());

        // With the chat closed, back is handled as leaving: the exit toast shows, and home is not
        // finished.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(ShadowToast.showedToast(home.getString(R.string.press_back_to_exit_message)));
    }
}
