/*
 * Shows one product's price, image and rating summary above a paged list of its reviews. The
 * product comes from the static `product` field, which must be set before the screen opens; when
 * it is null the screen finishes during `onCreate`. Review pages are fetched through
 * `TelrivelClient.fetchReviews`. Each result is appended both to `reviews` and to the adapter. The
 * scroll listener asks for the next page only once the last row is visible and the previous
 * request has returned a non-empty page. A blocking dialog covers the first load, and the inline
 * progress layout covers later pages.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.telrivel.TelrivelClient;
import app.core.model.Review;
import app.core.model.Product2;
import app.core.model.AppConstants;
import app.live.ui.ReviewAdapter;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import app.network.ApiCallback;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;

public class ReviewActivity extends LocalizationActivity {

    ReviewAdapter reviewAdapter;
    ListView reviewList;
    LinearLayout progressLayout;
    /**
     * Every review fetched so far, across all pages. Its size is compared with the list's item
     * count and with the product's review total to decide whether another page may be requested.
     */
    ArrayList<Review> reviews = new ArrayList<>();
    AlertDialog progressDialog;
    /**
     * Page number of the most recent request. It starts at 1 and is advanced only by the scroll
     * listener.
     */
    int page = 1;
    public static Product2 product;

    /**
     * Gate for next-page requests. It stays false until a page arrives with at least one review.
     * It is cleared before each new request, so repeated `onScroll` calls during a pending request
     * cannot fetch the same page twice.
     */
    boolean canLoadNextPage = false;

    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = (FontTextView) findViewById(R.id.text_view_toolbar_title);
        toolbarTitle.setText(title);

        // Action bar setup is wrapped so that any failure is only logged, and the navigation icon
        // and status bar colour below are still applied.
        try {
            setSupportActionBar(toolbar);
            toolbarTitle.setTextColor(getResources().getColor(R.color.primary_text_color));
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
                // Routes the close icon through the normal back handling, so it behaves like the
                // system back key.
                onBackPressed();
            }
        });
        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindProduct() {
        // With no product there is nothing to show, so the `else` branch finishes the activity;
        // `onCreate` then checks `product` again and returns early.
        if (product != null) {

            TextView productName = (FontTextView) findViewById(R.id.product_name_textview);
            TextView retailPrice = (FontTextView) findViewById(R.id.retail_price_textview);
            TextView sellingPrice = (FontTextView) findViewById(R.id.selling_price_textview);
            TextView discountText = (FontTextView) findViewById(R.id.discount_textview);

            Float retailPriceFloat = product.getRetailPrice();
            Float sellingPriceFloat = product.getSellingPrice();
            // The struck-out retail price and the discount label are hidden when the retail price
            // is zero or lower than the selling price.
            if (retailPriceFloat == sellingPriceFloat || retailPriceFloat == 0 || retailPriceFloat < sellingPriceFloat) {
                retailPrice.setVisibility(View.GONE);
                discountText.setVisibility(View.GONE);
            } else {
                retailPrice.setVisibility(View.VISIBLE);
                discountText.setVisibility(View.VISIBLE);

                retailPrice.setText(PriceFormatter.formatPrice(retailPriceFloat));
                sellingPrice.setText(PriceFormatter.formatPrice(sellingPriceFloat));

                // Discount as a percentage of the retail price; for example, retail 200 and
                // selling 150 give (50 / 200) * 100 = 25.
                float discountFloat = (((retailPriceFloat - sellingPriceFloat) / retailPriceFloat) * 100);
                if (discountFloat > 0) {
                    discountText.setText(PriceFormatter.formatDiscount(discountFloat));
                } else {
                    retailPrice.setVisibility(View.GONE);
                    discountText.setVisibility(View.GONE);
                }
            }

            // Applied after the branch, so the selling price is shown in every case, including
            // when the discount views are hidden.
            sellingPrice.setText(PriceFormatter.formatPrice(sellingPriceFloat));
            productName.setText(product.getName());

            ImageView productImageView = findViewById(R.id.product_imageview);

            // The same placeholder serves while loading and on a failed load; exceptions from the
            // loader are only logged.
            try {
                PicassoProvider.getPicasso(this).load(product.getImageUrl())
                        .placeholder(AppUtils.getPlaceholder(this, false))
                        .error(AppUtils.getPlaceholder(this, false))
                        .into(productImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            finish();
    }

    /**
     * Called only after `onCreate` has confirmed `product` is non-null. Any exception, such as
     * `toString` on a null average rating, is logged and leaves the views as inflated.
     */
    private void bindRatings() {
        try {
            CustomRatingBar ratingBar = findViewById(R.id.rating_bar);
            TextView averageRated = (FontTextView) findViewById(R.id.avg_rating_textview);
            TextView ratingsCount = (FontTextView) findViewById(R.id.review_count_textview);

            ratingBar.setScore(product.getAverageRating());
            averageRated.setText(product.getAverageRating().toString());
            // Appending "" passes a string, because `setText(int)` would treat the count as a
            // resource id.
            ratingsCount.setText(product.getReviewCount() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        try {
            // An already visible dialog is kept, so calling this again does not stack a second
            // popup.
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View dialogLayout = mInflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setCancelable(false);

            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupPagination() {
        reviewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Required by the interface; nothing to do here
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 10 reviews loaded out of 25, firstVisibleItem 4 and
                // visibleItemCount 6 give 10, which equals both totalItemCount and
                // `reviews.size()`, and 10 < 25, so page 2 is requested if the gate is open.
                if (totalItemCount > 0) {
                    // The end has been reached, load more records
                    if ((totalItemCount == (firstVisibleItem + visibleItemCount)) &&
                            (totalItemCount == reviews.size()) && reviews.size() < product.getReviewCount()) {

                        if (canLoadNextPage) {
                            // The gate is closed before `page` advances, so only this one request
                            // is in flight until its success callback reopens it.
                            canLoadNextPage = false;
                            page++;
                            loadReviews(page);
                        }

                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        LinearLayout reviewContainer = findViewById(R.id.activity_review);
        reviewList = (ListView) findViewById(R.id.reviews_listview);
        progressLayout = findViewById(R.id.llProgressReview);
        reviewContainer.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        // The title is a fixed literal, not a localized resource.
        setupToolbar("RATING & REVIEWS");
        bindProduct();
        // `bindProduct` has already called `finish`. Returning here skips the setup below, which
        // dereferences `product`.
        if (product == null) {
            return;
        }
        bindRatings();

        reviewAdapter = new ReviewAdapter(this);
        reviewList.setAdapter(reviewAdapter);

        // The first page uses the non-cancelable dialog; later pages show `progressLayout`
        // instead, as chosen in `loadReviews`.
        showProgressDialog();
        loadReviews(page);

        // The listener is attached after the first request. `canLoadNextPage` is still false at
        // this point, so scrolling cannot start a second fetch before page 1 returns.
        setupPagination();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Review Page", this);
    }

    public void loadReviews(int page) {
        // A non-empty `reviews` means this is a later page, so the inline progress row is shown
        // instead of the dialog.
        if (reviews.size() > 0)
            progressLayout.setVisibility(View.VISIBLE);

        TelrivelClient.fetchReviews(new ApiCallback<Product2>() {
            @Override
            public void onSuccess(Product2 response) {
                dismissProgressDialog();
                progressLayout.setVisibility(View.GONE);

                if (response != null) {
                    // The list is appended before the adapter, so its size keeps matching the
                    // list's item count that the scroll check compares against.
                    reviews.addAll(response.getReviews());
                    if (response.getReviews().size() > 0) {
                        reviewAdapter.addReviews(response.getReviews());
                        reviewAdapter.notifyDataSetChanged();
                        // The gate reopens only for a non-empty page. An empty page or a null
                        // response leaves it closed, which ends pagination.
                        canLoadNextPage = true;

                        Log.e("PAGE....", "Loaded..." + ReviewActivity.this.page);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // The gate is not reopened here, so after a failed page further scrolling sends no
                // new request.
                dismissProgressDialog();
                progressLayout.setVisibility(View.GONE);
            }
        }, product.productID, page);
    }
}
