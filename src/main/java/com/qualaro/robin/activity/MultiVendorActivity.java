/*
 * Splits the cart into one row per vendor so each vendor's products can be checked out on their
 * own. onCreate walks the shared cart list in FeatureFlags once. It appends each product to the
 * VendorGroup whose vendor matches, or starts a new group, then hands the finished vendorGroups
 * list to a VendorGroupAdapter on the list view. Each row's checkout button writes that group's
 * products and total into the shared current order. It then routes to login, address choice or
 * order summary, depending on the signed-in user.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.UserSession;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class MultiVendorActivity extends LocalizationActivity {

    /**
     * Filled once in onCreate before the adapter is attached; the adapter reads it by row
     * position, so its order is the order in which rows appear.
     */
    List<VendorGroup> vendorGroups = new ArrayList<>();
    ListView vendorListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // b is called with the current language before super.onCreate and setContentView, so that
        // call comes before any layout inflation.
        String locale = LanguageManager.getCurrentLanguage();
        b(locale);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_vendor);
        

        vendorListView = this.findViewById(R.id.vendorgroup_listview);

        try {
            // An empty cart skips grouping and leaves vendorGroups empty; the adapter is still
            // attached and simply shows no rows.
            if (FeatureFlags.cartProducts.size() > 0) {
                for (Product2 product : FeatureFlags.cartProducts) {
                    boolean found = false;
                    // Groups keep the order in which their vendor first appears; e.g. cart A(v1),
                    // B(v2), C(v1) gives groups v1:[A, C] and v2:[B].
                    for (VendorGroup vendorGroup : vendorGroups) {
                        // Vendors are matched with case-sensitive equals. A group whose vendor is
                        // null matches only products whose vendor is also null.
                        if (vendorGroup.vendor == null ? product.vendor == null : vendorGroup.vendor.equals(product.vendor)) {
                            vendorGroup.products.add(product);
                            found = true;
                        }
                    }
                    if (!found) {
                        vendorGroups.add(new VendorGroup(product.vendor, product));
                    }
                }
            }

            Log.d("Multivendor", "" + vendorGroups.size());
            // This runs inside the try, so an exception during grouping skips attaching the
            // adapter, while the toolbar below is still set up.
            populateVendorList();

        }catch (Exception e){
            e.printStackTrace();
        }

        AppUtils.setupToolbar(this);
    }

    private void populateVendorList() {
        // A fresh adapter holds no data of its own; it reads vendorGroups from the enclosing
        // activity on every call.
        BaseAdapter vendorGroupAdapter = new VendorGroupAdapter();
        vendorListView.setAdapter(vendorGroupAdapter);
        vendorGroupAdapter.notifyDataSetChanged();
    }

    private class VendorGroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vendorGroups.size();
        }

        @Override
        public Object getItem(int i) {
            return vendorGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(MultiVendorActivity.this);
            final VendorGroup vendorGroup = vendorGroups.get(i); // lets hold a ref so we can use it in callbacks
            ViewHolder holder;

            // New rows inflate the template and cache their child views in a ViewHolder tag;
            // recycled rows reuse that holder, so the button tint below runs once per inflated
            // row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.template_multivendor, null);

                holder.vendorNameView = (FontTextView) convertView.findViewById(R.id.tvVendorName);
                holder.productListView = (HorizontalRecyclerView) convertView.findViewById(R.id.horizontal_product_list);
                holder.checkoutButton = (FontButton) convertView.findViewById(R.id.multivendor_checkout_button);

                // Outside any try: the cast needs the button background to be a GradientDrawable,
                // and BUY_BUTTON_COLOR must be a colour string that Color.parseColor accepts,
                // otherwise getView throws.
                GradientDrawable btnDrawable = (GradientDrawable) holder.checkoutButton.getBackground();
                btnDrawable.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

                try {

                    // The vendor string is appended directly after the localized sold-by text; no
                    // separator is added here.
                    holder.vendorNameView.setText(getResources().getString(R.string.sold_by_text) + vendorGroup.vendor);
                    holder.productListView.setItems(vendorGroup.products, AppUtils.randomPaletteColor());
                    holder.productListView.setHasFixedSize(true);

                    // The listener is replaced on every bind, so a recycled row always acts on the
                    // group now at its position, captured through the final vendorGroup local.
                    holder.checkoutButton.setOnClickListener(view -> {
                        try {

                            // The total is the sum of sellingPrice times quantity, as in the cart.
                            float total = 0;
                            for (Product2 product : vendorGroup.products) {
                                total += product.sellingPrice * product.quantity;
                            }
                            // Example: items at 100.0 x 2 and 50.0 x 1 give 250.0. orderedItems is
                            // then set to this group's own list reference rather than a copy, so
                            // other vendors' items are left out of this checkout.
                            FeatureFlags.getCurrentOrder().totalPrice = total;
                            FeatureFlags.getCurrentOrder().orderedItems = vendorGroup.products;

                            AnalyticsHelper.trackCheckout(FeatureFlags.getCurrentOrder(), 2, MultiVendorActivity.this);

                            // With no user, login opens. A user with a default address has it set
                            // on the order and goes straight to the summary; otherwise the address
                            // screen opens. Each intent carries source "cart", which
                            // MyAddressActivity checks before setting the shipping address.
                            if (UserSession.getCurrentUser() != null) {

                                if (UserSession.getCurrentUser().defaultAddress != null) {
                                    FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                                    Intent ordersumm = new Intent(MultiVendorActivity.this, OrderSummaryActivity.class);

                                    ordersumm.putExtra("source", "cart");
                                    startActivity(ordersumm);

                                } else {

                                    Intent address = new Intent(MultiVendorActivity.this, MyAddressActivity.class);

                                    address.putExtra("source", "cart");
                                    startActivity(address);

                                }


                            } else {

                                Intent login = new Intent(MultiVendorActivity.this, LoginActivity.class);

                                login.putExtra("source", "cart");
                                startActivity(login);


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }

            return convertView;
        }

        class ViewHolder {
            FontTextView vendorNameView;
            HorizontalRecyclerView productListView;
            FontButton checkoutButton;
        }

    }

    /**
     * One vendor and the cart products sold by it; the constructor seeds the list with the product
     * that created the group, so a group is never empty.
     */
    private class VendorGroup {
        public String vendor = "";
        public List<Product2> products = new ArrayList<>();

        public VendorGroup(String vendor, Product2 product) {
            this.vendor = vendor;
            this.products.add(product);
        }
    }


}
