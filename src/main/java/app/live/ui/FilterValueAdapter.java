package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.core.model.FilterGroup;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter value rows with a check box and the value's count. Tapping a row flips its box and
 * reports the value's index and new state to the listener, which records the choice.
 */
public class FilterValueAdapter extends BaseAdapter {

    public interface OnValueCheckedListener {
        void onValueChecked(int value, boolean checked);
    }

    private Context context;
    private LayoutInflater inflater;
    private List<FilterGroup.FilterValue> values;
    private boolean isPrice;
    private OnValueCheckedListener listener;

    public FilterValueAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setFilterValues(List<FilterGroup.FilterValue> values, boolean isPrice) {
        this.values = values;
        this.isPrice = isPrice;
    }

    public void setOnValueCheckedListener(OnValueCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_filter_value, parent, false);
        }
        final CheckBox checkBox = view.findViewById(R.id.filter_value_check);
        FontTextView nameText = view.findViewById(R.id.filter_value_name);
        FontTextView countText = view.findViewById(R.id.filter_value_count);

        FilterGroup.FilterValue value = values.get(position);
        nameText.setText(isPrice ? priceLabel(value.getName()) : value.getName());
        countText.setText(context.getString(R.string.adapters_filter_count, value.getCount()));
        checkBox.setChecked(value.isSelected());
        view.setOnClickListener(v -> {
            checkBox.setChecked(!checkBox.isChecked());
            if (listener != null) {
                listener.onValueChecked(position, checkBox.isChecked());
            }
        });
        return view;
    }

    /**
     * A price value's name is its facet entry as JSON text; its bounds (every key but count) are
     * shown as prices joined by " - ". A name that is not such JSON is shown as it is.
     */
    private String priceLabel(String name) {
        try {
            JSONObject range = new JSONObject(name);
            StringBuilder label = new StringBuilder();
            Iterator<String> keys = range.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("count")) continue;
                if (label.length() > 0) label.append(" - ");
                label.append(PriceFormatter.formatPrice((float) range.getDouble(key)));
            }
            return label.toString();
        } catch (JSONException e) {
            return name;
        }
    }
}
