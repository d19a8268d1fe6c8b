/*
 * Shows either an HTML string or a URL from the launching intent in a WebView, with optional
 * scripts run once the page finishes loading. onCreate configures the WebView and calls
 * loadContent, which reads the extras, starts the load and then installs the clients.
 * onPageFinished starts runAfterLoadJs, which re-evaluates its script every two seconds until the
 * page logs vjr_webview_loaded to the console. That message sets pageLoaded, runs the injected
 * script and reveals the view, while vjr_webview_closed closes the screen. Navigations are handed
 * to NavigationHelper, and with no network a retry dialog calls back into onRetry.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.core.model.AppConstants;
import app.core.model.UserSession;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.other.FontTextView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class HTMLActivity extends AppCompatActivity implements AppUtils.RetryCallback {

    FrameLayout progressLayout;
    private WebView webView;
    String pageTitle = "";
    /**
     * Script evaluated repeatedly by runAfterLoadJs; it takes over afterInjectJs when it is itself
     * empty.
     */
    String afterLoadJs = "";
    /**
     * Script run once when the page reports it has loaded; cleared when it is moved into
     * afterLoadJs.
     */
    String afterInjectJs = "";
    Boolean progressWheelEnabled = false;
    /**
     * Ends the retry loop in runAfterLoadJs; set by the loaded console message and in onDestroy.
     */
    Boolean pageLoaded = false;
    Boolean hideTitlebar = false;
    /**
     * When true, the next intercepted navigation loads inside the WebView, after which the flag
     * drops back to false.
     */
    Boolean rewardPageFlag = false;

    /**
     * In effect from onCreate until loadContent installs its own client, and for good when
     * loadContent returns early. Both dialog buttons cancel the handler, so a certificate error
     * always stops the page; a primary error outside the four listed keeps the generic message.
     */
    private class SslErrorWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(HTMLActivity.this);
            AlertDialog alertDialog = builder.create();
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " The page cannot be loaded.";
            alertDialog.setTitle("SSL Certificate Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> handler.cancel());
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> handler.cancel());
            alertDialog.show();
        }
    }

    /**
     * Ends the progress state; reached from runAfterLoadJs when there is no script or it fails,
     * and from the loaded console message.
     */
    private void showWebView() {
        try {
            progressLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called twice: from onCreate with the defaults (empty title, bar shown), then from
     * loadContent once the title and hide_titlebar extras have been read.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(hideTitlebar){
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        FontTextView tvTitle = findViewById(R.id.text_view_toolbar_title);
        try {
            setSupportActionBar(toolbar);

            tvTitle.setText(pageTitle);
            tvTitle.setTextColor(getResources().getColor(R.color.primary_text_color));
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.mipmap.ic_close_small);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
    }

    /**
     * While pageLoaded is false, it evaluates afterLoadJs and schedules itself again in 2000 ms on
     * the main looper. A null or empty script reveals the view and stops, so with no scripts the
     * page shows as soon as onPageFinished fires.
     */
    private void runAfterLoadJs() {
        try {
            if (pageLoaded) {
                Log.d("HTML Activity", "Loaded");
            } else {
                if (afterLoadJs == null) {
                    showWebView();
                    return;
                }
                // Example: after_load_js empty and after_inject_js set to S gives afterLoadJs = S
                // and an empty afterInjectJs, so S is retried until the page loads and
                // runAfterInjectJs later has nothing to run.
                if(afterLoadJs.length() == 0 && afterInjectJs.length() > 0){
                    afterLoadJs = afterInjectJs;
                    afterInjectJs = "";
                }

                if (afterLoadJs.length() == 0) {
                    showWebView();
                    return;
                }

                // The result is ignored; success is known only from the page's console message.
                webView.evaluateJavascript(afterLoadJs, value -> {});


                //Try again in 2 seconds until the page reports it has loaded
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.d("HTML Activity", "Retrying");
                    runAfterLoadJs();
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showWebView();
        }
    }

    /**
     * Runs from the loaded console message; null or empty scripts are skipped.
     */
    private void runAfterInjectJs() {
        try {
            if (afterInjectJs == null) {
                return;
            } else {
                if (afterInjectJs.length() == 0) {
                    return;
                }

                webView.evaluateJavascript(afterInjectJs, value -> {
                    try {
                        Log.d("HTML Activity", "Injected Post Inject JS");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress() {
        try {
            // INVISIBLE rather than GONE keeps the WebView taking its layout space while it loads
            // behind the progress wheel.
            webView.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes WebView.onPause by reflection, after the direct call in onPause; any failure is only
     * logged.
     */
    private void pauseWebViewReflectively() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public because onRetry calls it again after the no-network dialog.
     */
    public void loadContent() {

        String html = "";
        String url = "";
        String afterLoadJsCode = "";
        String afterInjectJsCode = "";

        // Without a connection nothing is loaded, and the no-internet dialog is shown with this
        // activity as its RetryCallback.
        if (AppUtils.hasNetworkConnection(this)) {
            pageTitle = "";

            //Show toolbar, get html content and then render it
            try {
                if (getIntent().hasExtra("html")) {
                    html = getIntent().getStringExtra("html");
                }
                // Scripts are read only alongside a url, so an html extra on its own runs no
                // scripts and the view is revealed on the first finished page.
                if (getIntent().hasExtra("url")) {
                    url = getIntent().getStringExtra("url");
                    afterLoadJsCode = getIntent().getStringExtra("after_load_js");
                    afterInjectJsCode = getIntent().getStringExtra("after_inject_js");

                    if(afterLoadJsCode == null){
                        afterLoadJsCode = "";
                    }

                    if(afterInjectJsCode == null){
                        afterInjectJsCode = "";
                    }

                    // Removes the postMessage statements for both markers, single- and
                    // double-quoted, from both scripts; only exact text matches go, and the
                    // markers are instead read from console output in onConsoleMessage.
                    afterLoadJs = afterLoadJsCode.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');", "");
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_closed');", "");
                    afterInjectJs = afterInjectJsCode.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_closed');", "");
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_loaded\");", "");
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_closed\");", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_loaded\");", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_closed\");", "");
                }
                pageTitle = getIntent().getStringExtra("title");
                progressWheelEnabled = getIntent().getBooleanExtra("progresswheel_enabled", false);
                hideTitlebar = getIntent().getBooleanExtra("hide_titlebar", false);

                rewardPageFlag = getIntent().getBooleanExtra("reward_page_flag", false);

            } catch (Exception e) {
                e.printStackTrace();
            }

            setupToolbar();

            // html wins when both extras are given; with neither, the method returns before any
            // client is installed.
            if (html.length() > 0) {
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else if (url.length() > 0) {

                Map<String, String> extraHeaders = new HashMap<>();

                try {
                    // For a Shopify store with a signed-in user, the user's access token is sent
                    // as an extra header on this loadUrl request.
                    if (AppConstants.STORE_PLATFORM.equals("Shopify") && UserSession.getCurrentUser() != null) {
                        extraHeaders.put("X-Shopify-Customer-Access-Token", UserSession.getCurrentUser().accessToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.loadUrl(url,extraHeaders);
            } else {
                return;
            }

            // With the wheel enabled, the page stays hidden until runAfterLoadJs or the loaded
            // message calls showWebView.
            if(progressWheelEnabled) {
                showProgress();
            } else {
                showWebView();
            }

            // Replaces the SslErrorWebViewClient from onCreate with one that also starts the
            // script loop on each finished page.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    runAfterLoadJs();
                    super.onPageFinished(webView, url);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(HTMLActivity.this);
                    AlertDialog alertDialog = builder.create();
                    String message = "SSL Certificate error.";
                    // Same dialog as SslErrorWebViewClient: both buttons cancel the load.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }
                    message += " The page cannot be loaded.";
                    alertDialog.setTitle("SSL Certificate Error");
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> handler.cancel());
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> handler.cancel());
                    alertDialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        // Below LOLLIPOP the check is skipped, and returning false lets the
                        // WebView load the URL itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            //Hand URL loads to the app's link handling; the reward page lets one load through

                            if(!rewardPageFlag) {
                                // Returning true keeps the WebView from loading the URL;
                                // openStoreLink handles it instead. Example: with reward_page_flag
                                // true, the first navigation loads in place and resets the flag,
                                // and the next is handed off.
                                NavigationHelper.openStoreLink(new URI(request.getUrl().toString()), HTMLActivity.this, HTMLActivity.this, "Product Description", "");
                                return true;
                            } else {
                                rewardPageFlag = false;
                            }
                        }

                    } catch ( Exception e) {
                        e.printStackTrace();
                    }

                    // Reached on the reward-page pass, on older API levels or after an exception;
                    // each of these lets the WebView load the URL.
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    try {
                        //The page reports its state through console messages
                        if (cm.message().equalsIgnoreCase("vjr_webview_loaded")) {
                            pageLoaded = true;
                            runAfterInjectJs();
                            showWebView();

                        } else if (cm.message().equalsIgnoreCase("vjr_webview_closed")) {
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onConsoleMessage(cm);
                }
            });
        } else {
            AppUtils.showNoInternetDialog(this, this, "");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        webView = (WebView) findViewById(R.id.webview);
        progressLayout = (FrameLayout) findViewById(R.id.progress_wheel_layout);
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.setBarColor(Color.parseColor(AppConstants.ACCENT_COLOR));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        // Every load bypasses the HTTP cache, so content is fetched again on each visit and on
        // retry.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //Strip the WebView marker from the user agent
        String newUA = webView.getSettings().getUserAgentString();
        // replaceAll removes every occurrence of wv anywhere in the string, not only the marker
        // token.
        newUA = newUA.replaceAll("wv", "");
        webView.getSettings().setUserAgentString(newUA);

        //Enable auto sizing for the content for devices above KITKAT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Handles SSL errors until loadContent sets its own client.
        webView.setWebViewClient(new SslErrorWebViewClient());

        setupToolbar();

        //Load the HTML Content
        loadContent();
    }

    @Override
    protected void onDestroy() {
        try {
            webView.stopLoading();
            // Setting pageLoaded makes any pending runAfterLoadJs retry log and stop instead of
            // evaluating on the destroyed WebView.
            pageLoaded = true;
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            webView.onPause();
            pauseWebViewReflectively();
            // pauseTimers applies to all WebViews in the process and is undone by resumeTimers in
            // onResume.
            webView.pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRetry(String identifier) {
        // Reruns the whole load, including reading the extras and setting up the toolbar again.
        loadContent();
    }


}
