package app.store.core.adapter;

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
 * Order line rows: image, name, chosen option, quantity and price. setItems does not notify.
 */
public class OrderedItemsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Product2> items;

    public OrderedItemsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Product2> items) {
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
        if (view == null) {
            view = inflater.inflate(R.layout.row_ordered_item, parent, false);
        }
        Product2 item = items.get(position);
        ImageView itemImage = view.findViewById(R.id.ordered_item_image);
        if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
            PicassoProvider.getPicasso(context).load(item.getImageUrl()).into(itemImage);
        } else {
            PicassoProvider.getPicasso(context).cancelRequest(itemImage);
            itemImage.setImageResource(R.drawable.no_image);
        }
        ((FontTextView) view.findViewById(R.id.ordered_item_name)).setText(item.getName());
        FontTextView optionText = view.findViewById(R.id.ordered_item_option);
        String optionTitle = item.getOptionTitle();
        optionText.setText(optionTitle);
        optionText.setVisibility(optionTitle == null || optionTitle.length() == 0 ? View.GONE : View.VISIBLE);
        ((FontTextView) view.findViewById(R.id.ordered_item_quantity)).setText(context.getString(R.string.adapters_quantity, item.getQuantity()));
        ((FontTextView) view.findViewById(R.id.ordered_item_price)).setText(PriceFormatter.formatPrice(item.getSellingPrice()));
        return view;
    }
}
