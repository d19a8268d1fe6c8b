/*
 * Hosts a MainFragment for the page named by the "page" intent extra. onCreate sets the toolbar
 * title: "cart" and "wishlist" get fixed titles and no page config. Any other name loads a
 * PageConfig through StoreConfigParser and sets up header buttons from its toolbar flags. Each
 * onResume reports pageTitle to AnalyticsHelper and replaces dynamic_fragment with a new
 * MainFragment for pageName, so it relies on onCreate having set both fields.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.core.model.PageConfig;
import app.cart.MainFragment;
import app.network.StoreConfigParser;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.AppUtils;

import org.json.JSONObject;

public class DynamicActivity extends LocalizationActivity {
    MainFragment fragment;
    FragmentTransaction transaction;
    Intent intent;
    String pageName;
    PageConfig pageData;
    String pageTitle;
    /**
     * Buttons only become visible when a flag is true; a false flag leaves the layout's
     * visibility. A missing flag throws and skips the flags after it, in the order account, cart,
     * search, wishlist. The click listeners are set before any flag is read.
     */
    private void setupHeaderButtons(){
        try {
            FrameLayout cartLayout = (FrameLayout) findViewById(R.id.cartButtonLayout);
            ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
            ImageButton wishlistButton = (ImageButton) findViewById(R.id.wishlistButton);
            ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
            FrameLayout myaccount_layout = (FrameLayout) findViewById(R.id.myaccount_layout);

            searchButton.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
            wishlistButton.setOnClickListener(v -> startActivity(new Intent(this, WishlistActivity.class)));

            // Reads pageData, so it is called only after loadPageConfig has succeeded.
            JSONObject toolbarObj = pageData.getToolbarProperties().getJSONObject("flags");

            if (toolbarObj.getBoolean("account")) {
                myaccount_layout.setVisibility(View.VISIBLE);
            }
            if (toolbarObj.getBoolean("cart")) {
                cartLayout.setVisibility(View.VISIBLE);
            }
            if (toolbarObj.getBoolean("search")) {
                searchButton.setVisibility(View.VISIBLE);
            }
            if (toolbarObj.getBoolean("wishlist")) {
                wishlistButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPageData(PageConfig data){
        this.pageData = data;
    }
    public PageConfig getPageData(){
        return this.pageData;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        intent = getIntent();
        // The "page" extra must be present: getStringExtra returns null otherwise, and the equals
        // call below throws.
        pageName = intent.getStringExtra("page");//Getting page name
        // Getting page data from page name
        Boolean isDefaultPage = false;
        if (pageName.equals("cart") || pageName.equals("wishlist")){
            isDefaultPage = true;
        }
        if (isDefaultPage){
            if (pageName.equals("cart")) {
                AppUtils.setupToolbarWithTitle(DynamicActivity.this, "My Cart");
                pageTitle = "My Cart";
            }
            else if (pageName.equals("wishlist")){
                AppUtils.setupToolbarWithTitle(DynamicActivity.this, "Wishlist");
                pageTitle = "Wishlist";
            }
        }else {
            // The empty PageConfig is replaced by the loaded one. If loading throws, pageData
            // stays empty and pageTitle stays null.
            pageData = new PageConfig();
            try {
                pageData = StoreConfigParser.loadPageConfig(pageName); //Parsing available page data
                setPageData(pageData); //Setting page configuration
                AppUtils.setupToolbarWithTitle(DynamicActivity.this, pageData.getPageTitle());
                pageTitle = pageData.getPageTitle();
                setupHeaderButtons();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set up for every page, including cart and wishlist.
        AppUtils.setupCartBadge(DynamicActivity.this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen(pageTitle,this);
        // A new fragment is built on every resume, so returning from another screen reloads the
        // page content.
        fragment = MainFragment.newInstance(pageName, "",false);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.dynamic_fragment, fragment);
        transaction.commit();
    }
}
