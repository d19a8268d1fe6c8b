package app.store.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import app.core.model.ShippingOption;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Shipping rate rows: a radio mark, title and price. The first rate starts marked, as the order
 * summary selects it first.
 */
public class ShippingRatesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ShippingOption> rates;
    private int selectedPosition = 0;

    public ShippingRatesAdapter(Context context, List<ShippingOption> rates) {
        this.inflater = LayoutInflater.from(context);
        this.rates = rates;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_shipping_rate, parent, false);
        }
        ShippingOption rate = rates.get(position);
        ((RadioButton) view.findViewById(R.id.shipping_rate_radio)).setChecked(position == selectedPosition);
        ((FontTextView) view.findViewById(R.id.shipping_rate_title)).setText(rate.title);
        ((FontTextView) view.findViewById(R.id.shipping_rate_price)).setText(PriceFormatter.formatPrice(rate.price));
        return view;
    }
}
