/*
 * ListView that owns a CartListAdapter, forwards its three callbacks to an optional
 * CartActionListener, and sets its own height from its rows. updateItems hands the lists to the
 * adapter, rebinds and sums the measured height of every row; refresh rebinds and sizes through
 * AppUtils instead.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.core.model.Product2;

import com.qualaro.utils.AppUtils;

import java.util.List;

public class CartListView extends ListView {
    private CartListAdapter adapter;
    private Context context;
    private CartActionListener listener;

    public interface CartActionListener {
        void onProductSelected(Product2 product2);
        void onProductRemoved(Product2 product2, int position);
        void onItemsChanged(List<Product2> items);
    }

    public CartListView(Context context) {
        super(context);
        init(context);
    }

    public CartListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public CartListView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context);
    }

    /**
     * Every constructor ends here, so the adapter and its forwarding listener exist before any
     * data arrives.
     */
    private void init(Context context) {
        this.context = context;
        this.adapter = new CartListAdapter(context);
        this.adapter.setListener(new CartListAdapter.AdapterActionListener() {
            @Override
            public void onItemsChanged(List<Product2> items) {
                // Events before setCartListener is called are dropped, not queued.
                if (listener != null) {
                    listener.onItemsChanged(items);
                }
            }

            @Override
            public void onProductSelected(Product2 selected) {
                if (listener != null) {
                    listener.onProductSelected(selected);
                }
            }

            @Override
            public void onProductRemoved(final Product2 removed, int position) {
                if (listener != null) {
                    listener.onProductRemoved(removed, position);
                }
            }
        });
        setAdapter(adapter);
    }

    public void setCartListener(CartActionListener listener) {
        this.listener = listener;
    }

    public void updateItems(List<Product2> items, List<Product2> allItems, Activity activity) {
        adapter.setData(items, allItems, activity);
        adapter.notifyDataSetChanged();
        setItemsCanFocus(true);
        adjustHeightToContent();
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
        this.setItemsCanFocus(true);
        AppUtils.fitListViewHeightToWidth(this);
    }

    /**
     * Builds every row fresh with a null convertView, measures it unconstrained and sums the
     * heights, e.g. 3 rows of 120px with a 2px divider give 360 + 2 * 2 = 364. Each fresh row runs
     * the adapter's first-inflation pricing, so measuring also reprices and saves lines. Rows that
     * throw are left out of the sum; false means no adapter is set.
     */
    public boolean adjustHeightToContent() {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            int height = 0;

            for (int i = 0; i < count; i++) {
                try {
                    View item = adapter.getView(i, null, this);
                    item.measure(0, 0);
                    height += item.getMeasuredHeight();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int divider = this.getDividerHeight();

            // Needs layout params, so the view must already be in a parent layout.
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height = height + divider * Math.max(count - 1, 0);
            this.setLayoutParams(params);
            this.requestLayout();
            return true;
        }

        return false;
    }

}
