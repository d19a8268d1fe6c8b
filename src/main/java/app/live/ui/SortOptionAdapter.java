/*
 * Lists sort option labels in a ListView through BaseAdapter and marks the one at selectedIndex
 * with a tick. Both setters only store their value, so the caller refreshes the list after calling
 * them.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;

/**
 * Sort option rows; the option at the selected index shows a tick. The setters do not notify.
 */
public class SortOptionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * -1 matches no position, so no tick is shown until an index is set.
     */
    private int selectedIndex = -1;

    public SortOptionAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_sort_option, parent, false);
        }
        ((FontTextView) view.findViewById(R.id.sort_label)).setText(labels.get(position));
        // INVISIBLE rather than GONE keeps the tick's space in every row, so the labels stay
        // aligned.
        view.findViewById(R.id.sort_selected).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
