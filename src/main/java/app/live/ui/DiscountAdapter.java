/*
 * ListView adapter for bulk discount tiers. Each row shows the quantity a tier starts at through a
 * string resource and its price through PriceFormatter. Rows are recycled through a holder kept in
 * the tag.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.DiscountTier;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Bulk discount rows: the quantity a tier starts at and the price it gives. setItems does not
 * notify.
 */
public class DiscountAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<DiscountTier> items;

    static class DiscountHolder {
        FontTextView quantityText;
        FontTextView priceText;
    }

    public DiscountAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * items may be null, in which case getCount reports 0.
     */
    public void setItems(List<DiscountTier> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View view, ViewGroup parent) {
        DiscountHolder holder;
        // The two text views are looked up once per inflated row and cached in the tag, so
        // recycled rows skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.row_discount, parent, false);
            holder = new DiscountHolder();
            holder.quantityText = view.findViewById(R.id.discount_quantity);
            holder.priceText = view.findViewById(R.id.discount_price);
            view.setTag(holder);
        } else {
            holder = (DiscountHolder) view.getTag();
        }
        DiscountTier tier = items.get(position);
        // The tier's quantity is passed as the format argument of the string resource. For a tier
        // starting at 10, the resource's placeholder is filled with 10.
        holder.quantityText.setText(context.getString(R.string.adapters_discount_quantity, tier.getDiscountQuantity()));
        // The price goes through PriceFormatter and is not shown as a raw float.
        holder.priceText.setText(PriceFormatter.formatPrice(tier.getDiscountPrice()));
        return view;
    }
}
