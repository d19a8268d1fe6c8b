/*
 * ListView adapter for filter group titles. The index of the selected group is stored beside the
 * list and compared with each row's position.
 */
package app.live.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.FilterGroup;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Filter group titles; the group at the selected index is shown bold on a white background.
 * setFilterGroups does not notify.
 */
public class FilterTitleAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<FilterGroup> groups;
    private int selectedIndex;

    public FilterTitleAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * An index outside 0 to size-1 matches no position, so every row is drawn in the normal style.
     */
    public void setFilterGroups(List<FilterGroup> groups, int selectedIndex) {
        this.groups = groups;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // There is no holder here, so the title view is looked up on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.row_filter_title, parent, false);
        }
        FontTextView titleText = view.findViewById(R.id.filter_title);
        titleText.setText(groups.get(position).getFilterTitle());
        if (position == selectedIndex) {
            // The existing typeface is kept and bold is applied on top of it.
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            view.setBackgroundColor(Color.WHITE);
        } else {
            // Typeface.create with NORMAL is needed because setTypeface(typeface, NORMAL) keeps a
            // typeface that is already bold, and a recycled row that was drawn selected would stay
            // bold. The background is reset for the same reason.
            titleText.setTypeface(Typeface.create(titleText.getTypeface(), Typeface.NORMAL));
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
}
