/*
 * ListView adapter that turns each map into a row with two texts. Inflated rows are recycled
 * through a holder stored in the view's tag.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.HashMap;
import java.util.List;

/**
 * Product specification rows, each a map with "Title" and "Value". setItems does not notify.
 */
public class AttributesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;

    static class AttributeHolder {
        FontTextView titleText;
        FontTextView valueText;
    }

    public AttributesAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * items may be null, in which case getCount reports 0 and no row is built.
     */
    public void setItems(List<HashMap<String, String>> items) {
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
        AttributeHolder holder;
        // A row is inflated and its views looked up only once. Recycled rows take their holder
        // from the tag and skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.row_attribute, parent, false);
            holder = new AttributeHolder();
            holder.titleText = view.findViewById(R.id.attribute_title);
            holder.valueText = view.findViewById(R.id.attribute_value);
            view.setTag(holder);
        } else {
            holder = (AttributeHolder) view.getTag();
        }
        // Both texts are set on every call, because a recycled row still shows the text of an
        // earlier position.
        holder.titleText.setText(items.get(position).get("Title"));
        holder.valueText.setText(items.get(position).get("Value"));
        return view;
    }
}
