/*
 * Hosts a WebView that loads the URL passed to newInstance and decides, link by link, where
 * navigation goes. Links whose scheme is not http(s) are handed to
 * NavigationHelper.openExternalUrl. When the deep-link flag is set, store links to products or
 * collections go to NavigationHelper.openStoreLink. Every other link loads in the WebView itself.
 * The settings travel in the fragment's argument Bundle and are read in onCreateView, and the host
 * calls canExit on a back press so that page history is used up first.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.model.AppConstants;

import com.qualaro.utils.NavigationHelper;

import java.net.URI;

/**
 * Shows a web page as the home screen. Links that leave http(s) open in their app; with deep links
 * enabled, store product and collection links open the native screens.
 */
public class BrowserFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_DEEPLINK = "deeplink_enabled";
    private static final String ARG_HOME = "is_home";

    private WebView webView;

    /**
     * The values are kept in the argument Bundle rather than in fields, so they come back when
     * Android recreates the fragment; isHome later chooses "home" or "" as the source passed to
     * openStoreLink.
     */
    public static BrowserFragment newInstance(String url, boolean deeplinkEnabled, boolean isHome) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_DEEPLINK, deeplinkEnabled);
        args.putBoolean(ARG_HOME, isHome);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments an empty Bundle stands in, so both flags read false and no page is
        // loaded.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The WebView is built in code and returned as the fragment's whole view, so the inflater
        // and container are not needed.
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    String scheme = Uri.parse(url).getScheme();
                    // A null scheme, as for a relative or malformed link, is treated as external
                    // too; startsWith("http") admits both http and https.
                    if (scheme == null || !scheme.startsWith("http")) {
                        NavigationHelper.openExternalUrl(url, getActivity());
                        // Returning true stops the WebView from loading the link itself.
                        return true;
                    }
                    if (args.getBoolean(ARG_DEEPLINK) && isStoreLink(url)) {
                        NavigationHelper.openStoreLink(new URI(url), getActivity(), getActivity(),
                                args.getBoolean(ARG_HOME) ? "home" : "", "");
                        return true;
                    }
                } catch (Exception e) {
                    // Any failure here, such as new URI rejecting a malformed link, falls through
                    // to return false, so the WebView simply loads the link.
                    e.printStackTrace();
                }
                return false;
            }
        });
        String url = args.getString(ARG_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    private boolean isStoreLink(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && AppConstants.STORE_URL.replace("www.", "").contains(host.replace("www.", ""))
                && (url.contains("/products/") || url.contains("/collections/"));
    }

    /**
     * False when the back press went to the page history instead.
     */
    public boolean canExit() {
        // The back press is spent on the page history while there is any; only on the first page
        // does the fragment report that it may close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }
}
