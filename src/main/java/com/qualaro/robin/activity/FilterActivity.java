/*
 * Lets the user pick values across filter groups held in the static filterGroups list and returns
 * the choice as a JSON string. The launching code must fill that list before starting this screen.
 * A left list of group titles drives a right list of the chosen group's values. Checking a value
 * writes straight into the shared FilterGroup objects, so selections survive switching groups.
 * Apply turns every selected value into one JSON object and finishes with RESULT_OK, carrying it
 * and the incoming keyword; Clear unchecks everything.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.core.model.AppConstants;
import app.core.model.FilterGroup;
import app.live.ui.FilterTitleAdapter;
import app.live.ui.FilterValueAdapter;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class FilterActivity extends LocalizationActivity {

    private ListView titleList;
    private FilterTitleAdapter titleAdapter;
    private FilterValueAdapter valueAdapter;
    /**
     * Static and changed in place: checked states set here stay on these objects after the
     * activity finishes, and a null list makes onCreate close the screen at once.
     */
    public static List<FilterGroup> filterGroups;
    /**
     * Filled only by buildFilterJson; created fresh in onCreate, so each screen instance starts
     * with no selections in the result.
     */
    private JSONObject selectedFilters;
    private String keyword;
    /**
     * Index of the group whose values are on screen; clearSelections uses it to show that group
     * again after resetting all groups.
     */
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        b(LanguageManager.getCurrentLanguage());

        super.onCreate(savedInstanceState);
        // Checked after super.onCreate but before any view is inflated, so a missing list closes
        // the screen without setResult ever being called.
        if (filterGroups == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_filter);
        titleList = (ListView) findViewById(R.id.filter_title_lists);
        ListView valueList = (ListView) findViewById(R.id.filter_value_lists);
        FrameLayout clearButton = (FrameLayout) findViewById(R.id.clear_button);
        // CardView is a FrameLayout subclass, so it is held through the wider type here.
        FrameLayout apply = (CardView) findViewById(R.id.apply_button);
        FontTextView tvApply = findViewById(R.id.tvApply);
        RelativeLayout activity_filter = findViewById(R.id.activity_filter);

        activity_filter.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        selectedFilters = new JSONObject();
        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");
        setupToolbar(this);

        // Runs after setupToolbar, so it replaces the dark primary color that method puts on the
        // status bar.
        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        titleAdapter = new FilterTitleAdapter(FilterActivity.this);
        setupTitleList();

        valueAdapter = new FilterValueAdapter(FilterActivity.this);
        valueList.setAdapter(valueAdapter);
        // Opens on the first group, matching the 0 that setupTitleList passes as the highlighted
        // title.
        showFilterValues(0);

        apply.setOnClickListener(v -> applyFilter());

        clearButton.setOnClickListener(v -> clearSelections());


        // For a dark toolbar the apply button uses the content color as background with
        // toolbar-colored text; otherwise it uses the primary color with content-colored text.
        if(AppUtils.isToolbarColorDark()){
            apply.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
            tvApply.setTextColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));
        }  else {
            apply.setBackgroundColor(Color.parseColor(AppConstants.PRIMARY_COLOR));
            tvApply.setTextColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Filter Page",this);
    }

    private void setupTitleList() {
        titleAdapter.setFilterGroups(filterGroups, 0);
        titleList.setAdapter(titleAdapter);
        titleAdapter.notifyDataSetChanged();
        // A title tap flags that group selected, redraws the titles with it highlighted, swaps the
        // value list to it and remembers the index for clearSelections.
        titleList.setOnItemClickListener((parent, view, position, id) -> {
            filterGroups.get(position).setSelected(true);
            titleAdapter.setFilterGroups(filterGroups, position);
            titleAdapter.notifyDataSetChanged();
            showFilterValues(position);
            selectedPosition = position;
        });
    }

    private void showFilterValues(int filterGroup) {
        // The match is case-sensitive: a title containing price turns on price mode, but one
        // spelled Price does not.
        boolean isPrice = filterGroups.get(filterGroup).getFilterTitle().contains("price");
        List<FilterGroup.FilterValue> values = filterGroups.get(filterGroup).getFilterValues();

        valueAdapter.setFilterValues(values, isPrice);
        valueAdapter.notifyDataSetChanged();

        // The listener is rebound on each call and captures this group's index, so a check lands
        // in the group currently shown; value is the row index within that group, and a bad index
        // is only logged.
        valueAdapter.setOnValueCheckedListener((value, checked) -> {
            try {
                filterGroups.get(filterGroup).getFilterValues().get(value).setSelected(checked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void applyFilter() {
        buildFilterJson();
        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        intent.putExtra("filter", selectedFilters.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void clearSelections() {
        for (int i = 0; i < filterGroups.size(); i++) {
            for (int j = 0; j < filterGroups.get(i).getFilterValues().size(); j++) {
                filterGroups.get(i).getFilterValues().get(j).setSelected(false);
            }
            // Rebinding per group leaves the last group displayed, which is why the call after the
            // loop shows the group that was on screen.
            showFilterValues(i);
        }
        showFilterValues(selectedPosition);
    }

    /**
     * For each selected value, the key is the group alias when non-empty, else the group title,
     * and the value is the value alias when non-empty, else its name.
     */
    private void buildFilterJson() {
        for (int i = 0; i < filterGroups.size(); i++) {
            for (int j = 0; j < filterGroups.get(i).getFilterValues().size(); j++) {
                // A failure on one value is logged and skipped, so the remaining selections still
                // reach the JSON.
                try {
                    FilterGroup.FilterValue filterValue = filterGroups.get(i).getFilterValues().get(j);
                    if (filterValue.isSelected()) {
                        String key = filterGroups.get(i).getFilterTitle();
                        if (filterGroups.get(i).getFilterAlias().length() > 0) {
                            key = filterGroups.get(i).getFilterAlias();
                        }
                        String val = filterValue.getAlias().length() > 0 ? filterValue.getAlias() : filterValue.getName();
                        // accumulate turns a repeated key into an array: picking Red and Blue
                        // under color gives {"color":["Red","Blue"]}, while a single pick stays a
                        // plain string.
                        selectedFilters.accumulate(key, val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setupToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        FontTextView tvTitle = activity.findViewById(R.id.text_view_toolbar_title);
        try {
            activity.setSupportActionBar(toolbar);
            tvTitle.setTextColor(getResources().getColor(R.color.content_text));
            // requireNonNull throws inside the try when no action bar is set; that skips the
            // remaining bar setup but not the navigation icon below.
            Objects.requireNonNull(activity.getSupportActionBar()).setHomeButtonEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.mipmap.ic_close);
        // The close icon acts as back, which leaves the result unset.
        toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        AppUtils.setStatusBarColor(activity, activity.getResources().getColor(R.color.primary_color_dark));
    }

}
