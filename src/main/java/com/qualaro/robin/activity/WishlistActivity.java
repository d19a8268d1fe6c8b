/*
 * Shows the wishlist products stored in the local database in a grid, or an empty-state layout
 * with an optional remote image when there are none. The database is opened in onCreate, read
 * again on every onResume through refreshWishlist, and closed in onDestroy. Tapping a product
 * opens its details, and the start-shopping text opens the home screen.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.media.loader.ImageRequestManager;
import app.core.model.AppConstants;
import app.core.model.Product2;
import app.live.ui.WishlistAdapter;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.other.FontTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WishlistActivity extends LocalizationActivity {
    LinearLayout emptyLayout;
    ImageView emptyImage;
    FontTextView startShopText;
    FontTextView emptyTitleText;
    FontTextView emptyDescriptionText;
    DatabaseHelper wishlistDb;
    ProductGridView wishlistGrid;
    WishlistAdapter wishlistAdapter;
    List<Product2> wishlistItems;

    /**
     * Does nothing while the database is not open, leaving the views as they were.
     */
    private void refreshWishlist() {
        if (wishlistDb.isOpen()) {
            this.wishlistItems = CartRepository.getWishlistProducts(wishlistDb);
            // With at least one product, the grid shows the new list and the empty layout is
            // hidden.
            if (this.wishlistItems.size() > 0) {
                this.wishlistAdapter.setItems(this.wishlistItems);
                this.wishlistGrid.setAdapter(this.wishlistAdapter);
                this.wishlistAdapter.notifyDataSetChanged();
                this.emptyLayout.setVisibility(View.GONE);
                this.wishlistGrid.setVisibility(View.VISIBLE);
            } else {
                this.emptyLayout.setVisibility(View.VISIBLE);
                this.wishlistGrid.setVisibility(View.GONE);
                try {
                    // The empty-state image loads only when a URL is configured, with a
                    // cross-fade.
                    if (AppConstants.ConfigInitializer.EMPTY_WISHLIST_URL.length() > 0) {
                        ImageRequestManager.with(this)
                                .load(AppConstants.ConfigInitializer.EMPTY_WISHLIST_URL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(emptyImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);

        wishlistGrid = findViewById(R.id.favlist);
        emptyLayout = findViewById(R.id.empty_fav_layout);
        startShopText = findViewById(R.id.tv_startshop);
        emptyImage = findViewById(R.id.empty_wishlist_imageview);

        // One adapter is kept for the activity's life; refreshWishlist gives it new items.
        wishlistAdapter = new WishlistAdapter(WishlistActivity.this, WishlistActivity.this);
        wishlistDb = new DatabaseHelper(WishlistActivity.this);
        wishlistItems = new ArrayList<>();

        AppUtils.setupToolbar(WishlistActivity.this);
        AppUtils.setupCartBadge(WishlistActivity.this, WishlistActivity.this);

        try {
            // An IOException here is only logged; refreshWishlist then checks isOpen before any
            // read.
            wishlistDb.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            emptyTitleText = findViewById(R.id.empty_wishlist_title_textview);
            emptyDescriptionText = findViewById(R.id.empty_wishlist_description_textview);
            // Empty-state texts use translations when present and fall back to the string
            // resources.
            emptyTitleText.setText(LanguageManager.translateOrDefault(
                    "static_key_empty_wishlist_title",
                    getResources().getString(R.string.empty_wishlist_title)));
            emptyDescriptionText.setText(LanguageManager.translateOrDefault(
                    "static_key_empty_wishlist_description",
                    getResources().getString(R.string.empty_wishlist_description)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        wishlistGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes wishlistItems, the same list refreshWishlist handed to the
            // adapter, so rows and products line up.
            String productId = wishlistItems.get(position).productID;
            NavigationHelper.openProductDetails(WishlistActivity.this, productId, "Wishlist");
        });

        startShopText.setOnClickListener(v -> {
            Intent homeIntent = new Intent(WishlistActivity.this, HomeActivity.class);
            startActivity(homeIntent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, at the end of the lifecycle in which onCreate opened it.
        wishlistDb.close();
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Wishlist", WishlistActivity.this);
        // Reloaded on every resume, so changes made on other screens show when the user returns.
        this.refreshWishlist();
        AppUtils.setupCartBadge(this, this);
    }
}
