/*
 * Shows analytics product rows in a RecyclerView, each row a name and its count. onBindViewHolder
 * picks which pair of fields an entry supplies.
 */
package app.live.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.model.OrderLogger;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;

/**
 * Analytics product rows: name and count. Entries of the viewed tab carry a label and its count,
 * the other tabs a key and its count.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    private ArrayList<OrderLogger> items;

    public ProductListAdapter(ArrayList<OrderLogger> items, Context context) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_list, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        OrderLogger item = items.get(position);
        // A non-empty key decides the fields. An entry with key "Shirt" and docCount 4 shows
        // "Shirt" and "4". An entry with an empty key shows its label and labelDocCount instead.
        if (item.getKey().length() > 0) {
            holder.nameText.setText(item.getKey());
            holder.countText.setText(String.valueOf(item.getDocCount()));
        } else {
            holder.nameText.setText(item.getLabel());
            holder.countText.setText(String.valueOf(item.getLabelDocCount()));
        }
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        FontTextView nameText, countText;

        public ProductViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.product_list_name);
            countText = view.findViewById(R.id.product_list_count);
        }
    }
}
