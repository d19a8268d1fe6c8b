/*
 * BaseAdapter that shows product suggestion rows, binding each Product2 to an image, a name and a
 * formatted selling price. Rows are recycled, so getView overwrites every field on each call,
 * including the image. The product list is held by reference, must be non-null, and a row's id is
 * its position.
 */
package shop.core.common.adapter;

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
 * Product suggestions while typing a search: thumbnail, name and price. setProducts does not
 * notify.
 */
public class ProductSuggestionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Product2> products;

    public ProductSuggestionAdapter(Context context, List<Product2> products) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.products = products;
    }

    public void setProducts(List<Product2> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when no recycled row is offered.
            view = inflater.inflate(R.layout.row_product_suggestion, parent, false);
        }
        Product2 product = products.get(position);
        ImageView productImage = view.findViewById(R.id.suggestion_image);
        // Only a non-null, non-empty URL is loaded through Picasso into the row's image.
        if (product.getImageUrl() != null && product.getImageUrl().length() > 0) {
            PicassoProvider.getPicasso(context).load(product.getImageUrl()).into(productImage);
        } else {
            // A recycled row may still have a pending load for an earlier product; cancelling it
            // stops that image arriving over the no_image placeholder.
            PicassoProvider.getPicasso(context).cancelRequest(productImage);
            productImage.setImageResource(R.drawable.no_image);
        }
        ((FontTextView) view.findViewById(R.id.suggestion_name)).setText(product.getName());
        ((FontTextView) view.findViewById(R.id.suggestion_price)).setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        return view;
    }
}
