/*
 * Builds the product section of a page from an add-on description and a list of product groups.
 * setData clears all children, adds a bold title when the add-on asks for one, then adds one child
 * per group. Type 11 gets a HorizontalRecyclerView; any other type gets a grid view configured
 * with the add-on and the group's products. Each child gets its own callback that tags events with
 * the group index before forwarding them to the single listener held here. That listener is read
 * at event time, so it can be set before or after setData.
 */
package app.shop.widget.addon.productgrid;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.AddOnProvider;
import app.core.model.PriceFormatter;
import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;

import java.util.List;

/**
 * Home-page product add-on: the add-on title, then each product group of setData, as a grid for
 * the grid add-on or as a horizontal list for the horizontal products list (type 11). Taps reach
 * the listener as (group index, product index).
 */
public class ProductGridView extends LinearLayout {

    private static final int HORIZONTAL_PRODUCTS_LIST = 11;

    /**
     * Callbacks identify the group by its index in the list passed to setData and the product by
     * its position within that group.
     */
    public interface OnProductClickListener {
        void onProductChecked(int group, Product2 product, boolean checked);

        void onAddToCart(int group, int cell);

        void onProductClicked(int group, int cell);

        void onWishlistClicked(int group, int cell);

        void onShareClicked(int group, int cell);
    }

    private OnProductClickListener listener;

    public ProductGridView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickedListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * groups holds PriceFormatter product groups. placeholderColor is a colour resource id.
     */
    public void setData(List<Object> groups, AddOnProvider addOn, int placeholderColor) {
        // Clearing first makes setData a full rebuild, so calling it twice does not stack
        // sections.
        removeAllViews();
        // Errors while building the title, such as a null title object, are printed and skipped so
        // the product groups still show.
        try {
            if (addOn.isShowTitle() && addOn.getTitle().optString("name").length() > 0) {
                TextView title = new TextView(getContext());
                int padding = getResources().getDimensionPixelSize(R.dimen.widget_row_padding);
                title.setPadding(padding, padding, padding, padding);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setText(addOn.getTitle().optString("name"));
                addView(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null groups leave only the title, if there is one.
        if (groups == null) {
            return;
        }
        for (int g = 0; g < groups.size(); g++) {
            // Each element must be a PriceFormatter; any other type throws ClassCastException, and
            // the remaining groups are not added.
            List<Product2> products = ((PriceFormatter) groups.get(g)).getProducts();
            // The type check runs for each group but gives the same answer every time, so all
            // groups in one call take the same form.
            if (addOn.getAddOnType() == HORIZONTAL_PRODUCTS_LIST) {
                addView(buildList(g, products, addOn, placeholderColor),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } else {
                com.qualaro.widget.gridview.ProductGridView grid = buildGrid(g);
                addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                grid.setConfig(addOn);
                grid.setData(products, "Grid");
            }
        }
    }

    /**
     * Each anonymous callback captures the group index of the grid it was made for.
     */
    private com.qualaro.widget.gridview.ProductGridView buildGrid(final int group) {
        com.qualaro.widget.gridview.ProductGridView grid = new com.qualaro.widget.gridview.ProductGridView(getContext(), null);
        // Grid callbacks map onto this listener as follows: onItemAdded becomes a product click,
        // onItemSelected and onItemRemoved both become add to cart, onItemMoved becomes wishlist
        // and onItemUpdated becomes share. Each call is dropped while no listener is set.
        grid.setOnItemClickedListener(new com.qualaro.widget.gridview.ProductGridView.OnGridItemListener() {
            @Override
            public void onItemAdded(int position) {
                if (listener != null) listener.onProductClicked(group, position);
            }

            @Override
            public void onItemSelected(int position) {
                if (listener != null) listener.onAddToCart(group, position);
            }

            @Override
            public void onItemRemoved(int position) {
                if (listener != null) listener.onAddToCart(group, position);
            }

            @Override
            public void onItemMoved(int position) {
                if (listener != null) listener.onWishlistClicked(group, position);
            }

            @Override
            public void onItemUpdated(int position) {
                if (listener != null) listener.onShareClicked(group, position);
            }

            @Override
            public void onItemChecked(Product2 product, boolean shouldCheck) {
                if (listener != null) listener.onProductChecked(group, product, shouldCheck);
            }
        });
        return grid;
    }

    private HorizontalRecyclerView buildList(final int group, List<Product2> products, AddOnProvider addOn, int placeholderColor) {
        HorizontalRecyclerView list = new HorizontalRecyclerView(getContext());
        list.setItemsWithConfig(products, placeholderColor, addOn.getAddOnConfig(), null);
        // Taps open the product and long presses add it to the cart, both by position. Check
        // changes pass the Product2 itself.
        list.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
            @Override
            public void onItemCheck(Product2 product, boolean check) {
                if (listener != null) listener.onProductChecked(group, product, check);
            }

            @Override
            public void onItemClick(int position) {
                if (listener != null) listener.onProductClicked(group, position);
            }

            @Override
            public void onItemLongClick(int position) {
                if (listener != null) listener.onAddToCart(group, position);
            }
        });
        return list;
    }
}
