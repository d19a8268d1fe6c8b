/*
 * Shows a screen with a toolbar, a progress bar and a tab strip over a pager, filled from one
 * analytics request. onCreate binds the views, sets up the action bar with an up arrow, then calls
 * fetchAnalytics. Without a network connection, fetchAnalytics shows a no-internet dialog with
 * this activity as its retry callback, and onRetry runs the fetch again. On success, the
 * response's "data" object builds the pager adapter, the pager is linked to the tab layout, and
 * the spinner is hidden.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import app.live.ui.AnalyticsPagerAdapter2;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.customTabLayout.CustomTabLayout;

import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAnalyticsActivity extends AppCompatActivity implements AppUtils.RetryCallback {

    private CustomTabLayout tabLayout;
    private ViewPager viewPager;
    private AnalyticsPagerAdapter2 adapter;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_analytics);
        tabLayout = (CustomTabLayout) findViewById(R.id.tabAnalytics);
        viewPager = (ViewPager) findViewById(R.id.vpAnalytics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.pbAnalytics);

        // requireNonNull throws if no action bar exists. The catch stops that failure from
        // aborting onCreate, so the back listener and fetch still run.
        try {
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.str_app_analytics));
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set the navigation back button listener
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        fetchAnalytics();
    }

    private void fetchAnalytics() {
        // This returns before any request is sent. The dialog gets this activity as its callback,
        // so onRetry repeats the whole check.
        if (!AppUtils.hasNetworkConnection(this)) {
            AppUtils.showNoInternetDialog(this, this,"");
            return;
        }

        String url = AppConstants.BASE_API_URL + "/v4/analytics/fetchAll?appid=" + AppConstants.APP_ID;
        JSONObject headers = new JSONObject();

        try {
            // The header value is the hex SHA-256 digest of the full URL, app id query included.
            // If the digest throws, the catch below means no request is sent.
            headers.put("Authorization", AppUtils.toHex(AppUtils.sha256(url)));

            ApiClient.get(url, headers, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A response without "data" changes nothing, so the progress bar stays
                        // visible.
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            adapter = new AnalyticsPagerAdapter2(getSupportFragmentManager(), data);
                            viewPager.setAdapter(adapter);
                            // The tabs are bound only after the pager has its adapter.
                            tabLayout.setViewPager(viewPager);
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    // An error only hides the spinner and offers no retry.
                    progressBar.setVisibility(View.GONE);
                }
            });

        } catch (NoSuchAlgorithmException | JSONException e) {
            e.printStackTrace();
        }
    }

    // Retry method to fetch analytics again when called
    @Override
    public void onRetry(String message) {
        fetchAnalytics();
    }
}
