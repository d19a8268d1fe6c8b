/*
 * Shows a size chart page in a WebView, loading the URL passed in the intent extra "sizeChartUrl",
 * under a toolbar whose close icon goes back. Pinch zoom is on, with the on-screen zoom buttons
 * hidden. Each resume reports a screen view to analytics.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.core.model.AppConstants;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

public class SizeChartActivity extends LocalizationActivity {

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current language is passed before super.onCreate runs.
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_chart);
        webView = (WebView) findViewById(R.id.sizechart_view);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.activity_size_chart);
        // The root background uses the same color as the status bar set in setupToolbar.
        mainLayout.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        String sizeChartUrl = getIntent().getStringExtra("sizeChartUrl");
        webView.getSettings().setBuiltInZoomControls(true);
        // Zoom works by gestures only; the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(sizeChartUrl);
        setupToolbar();


    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FontTextView title = (FontTextView) findViewById(R.id.text_view_toolbar_title);

        // If the action bar setup throws, the navigation icon, its listener and the status bar
        // color below are still applied.
        try {
            setSupportActionBar(toolbar);

            title.setTextColor(getResources().getColor(R.color.primary_text_color));
            // The home button is not made clickable, yet the up indicator is shown; its icon is
            // replaced with the close icon below.
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationIcon(R.mipmap.ic_close_small);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close icon behaves like the system back button.
                SizeChartActivity.this.onBackPressed();
            }
        });
        AppUtils.setStatusBarColor(SizeChartActivity.this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Size Chart Page", SizeChartActivity.this);

    }
}
