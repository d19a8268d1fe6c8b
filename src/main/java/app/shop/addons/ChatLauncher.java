package app.shop.addons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Customer chat from the store config (addonconfig.chat): the tool names the web chat service and
 * androidKey is the store's id with it. The chat opens over the current screen; back closes it.
 */
public class ChatLauncher {

    public static String androidKey = "";
    private static String tool = "";
    private static String chatUrl;
    private static WeakReference<WebView> chatView = new WeakReference<>(null);

    public static void setTool(String chatTool) {
        tool = chatTool != null ? chatTool.toLowerCase() : "";
    }

    /**
     * Resolves the chat page of the configured tool; an unknown tool or an empty key leaves chat
     * off.
     */
    public static void start() {
        chatUrl = null;
        if (androidKey == null || androidKey.length() == 0) {
            return;
        }
        if (tool.equals("tawk")) {
            chatUrl = "https://tawk.to/chat/" + androidKey;
        } else if (tool.equals("tidio")) {
            chatUrl = "https://www.tidio.com/talk/" + androidKey;
        } else if (tool.equals("crisp")) {
            chatUrl = "https://go.crisp.chat/chat/embed/?website_id=" + androidKey;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void launch(Context context, Activity activity) {
        if (chatUrl == null || activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = new WebView(activity);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        content.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(chatUrl);
        chatView = new WeakReference<>(webView);
    }

    /**
     * True when the open chat took the back press: it goes back in the chat's pages, or closes it.
     */
    public static boolean handleBackPressed() {
        WebView webView = chatView.get();
        if (webView == null || webView.getParent() == null) {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            chatView = new WeakReference<>(null);
        }
        return true;
    }
}
