/*
 * Shows a category browser. onCreate sets up the toolbar, then puts a CategoryFragment into
 * frag_container and pushes it onto the back stack. The fragment lists either the top-level
 * categories from FeatureFlags or the children of the static currentCategory. Because that first
 * fragment sits on the back stack, onBackPressed finishes the activity when only one entry
 * remains, instead of popping back to an empty container.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.core.model.Category;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.cart.CategoryFragment;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.breadcrumbview.CrumbView;

import java.util.ArrayList;

public class CrumbActivity extends LocalizationActivity  {
    /**
     * Static, so it is shared by every instance and keeps its value between launches. onCreate
     * reads it once, and null means the top-level category list.
     */
    public static Category currentCategory;
    public CrumbActivity() {
        new ArrayList<>();
    }
    ImageButton closeButton;
    /**
     * Static and takes any AppCompatActivity whose layout contains R.id.toolbar. The toolbar and
     * status bar colours come from AppConstants strings via Color.parseColor.
     */
    public static void setupToolbar(AppCompatActivity activity){
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        try {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setHomeButtonEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.mipmap.ic_back_button_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        toolbar.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));
        AppUtils.setStatusBarColor(activity, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
    }
    @SuppressLint("ResourceAsColor")
    @Override
    public void onBackPressed() {
        // A count of one means only the initial category fragment is left; popping it would show
        // an empty container, so the activity finishes instead.
        if ( getSupportFragmentManager().getBackStackEntryCount() == 1 )
            finish();
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crumbview);

        LinearLayout fragContainer = (LinearLayout) findViewById(R.id.frag_container);
        LinearLayout root_layout = (LinearLayout)
                findViewById(R.id.root_layout);
        closeButton = (ImageButton) findViewById(R.id.searchButton);

        CrumbView crumbView = (CrumbView) findViewById(R.id.crumb_view);
        crumbView.setActivity(this);
        FragmentTransaction transaction;
        setupToolbar(this);
        transaction = getSupportFragmentManager().beginTransaction();
        // Default crumb title; the else branch replaces it with the category name.
        transaction.setBreadCrumbTitle((CharSequence) getString(R.string.title_activity_crumbview));
        if(currentCategory == null){
            CategoryFragment categoryFragment1 =  CategoryFragment.newInstance(2);
            categoryFragment1.categories = FeatureFlags.getCategories();
            transaction.replace(R.id.frag_container, categoryFragment1);
            transaction.addToBackStack((String) null);
            // commitAllowingStateLoss lets the commit go ahead even if the activity state has
            // already been saved.
            transaction.commitAllowingStateLoss();
        } else {
            CategoryFragment categoryFragment2 = CategoryFragment.newInstance(2);
            categoryFragment2.categories = currentCategory.getChildArray();
            transaction.setBreadCrumbTitle((CharSequence) currentCategory.getName());
            transaction.replace(R.id.frag_container, categoryFragment2);
            transaction.addToBackStack((String) null);
            transaction.commitAllowingStateLoss();
        }

        // This button is found through the searchButton id. It finishes the activity whatever the
        // depth of the back stack.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
}
