/*
 * Shows wishlist products in a grid or list through BaseAdapter. The list stays null until the
 * screen calls setItems, and getCount treats that as empty. getView loads each image with Picasso
 * or shows a placeholder, and shows the selling price formatted by PriceFormatter.
 */
package app.live.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Wishlist cells: image, name and price of each product of the list the screen hands over.
 */
public class WishlistAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setItems is called; getItem and getView are only reached once getCount is above
     * zero.
     */
    private List<Product2> items;

    public WishlistAdapter(Context context, Activity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the reference without notifying; the screen refreshes the list afterwards.
     */
    public void setItems(List<Product2> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Reports 0 before setItems, so the list draws nothing instead of reading a null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_wishlist, parent, false);
        }
        Product2 product = items.get(position);
        ImageView productImage = view.findViewById(R.id.wishlist_image);
        if (product.getImageUrl() != null && product.getImageUrl().length() > 0) {
            PicassoProvider.getPicasso(context).load(product.getImageUrl()).into(productImage);
        } else {
            // Cancelling first stops a load still pending for a recycled row's earlier product
            // from replacing the placeholder when it finishes.
            PicassoProvider.getPicasso(context).cancelRequest(productImage);
            productImage.setImageResource(R.drawable.no_image);
        }
        ((FontTextView) view.findViewById(R.id.wishlist_name)).setText(product.getName());
        ((FontTextView) view.findViewById(R.id.wishlist_price)).setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        return view;
    }
}
