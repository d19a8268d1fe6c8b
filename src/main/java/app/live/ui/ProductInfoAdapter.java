/*
 * Shows product detail rows in a RecyclerView, each row a title and a value taken from a map.
 */
package app.live.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Product detail rows (brand, SKU, stock, ...), each a map with "Title" and "Value".
 */
public class ProductInfoAdapter extends RecyclerView.Adapter<ProductInfoAdapter.InfoViewHolder> {

    /**
     * Kept as the caller's list, not copied; each map is read only by its "Title" and "Value"
     * keys.
     */
    private ArrayList<HashMap<String, String>> items;

    public ProductInfoAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_info, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InfoViewHolder holder, int position) {
        holder.titleText.setText(items.get(position).get("Title"));
        holder.valueText.setText(items.get(position).get("Value"));
    }

    public class InfoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once, when the holder is created, and then reused on every
         * bind.
         */
        FontTextView titleText, valueText;

        public InfoViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.info_title);
            valueText = view.findViewById(R.id.info_value);
        }
    }
}
