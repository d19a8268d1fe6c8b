/*
 * A list adapter that shows option value names, each with an icon that is a green check for
 * selected entries and transparent otherwise. In multi-select mode, selection comes from
 * selectedIds, a list of positions stored as strings; in single mode it comes from
 * selectedPosition. update swaps the data and selection without notifying, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.qualaro.widget.horizontalview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.core.model.OptionValue;
import app.core.model.ProductOption;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends BaseAdapter {

    Context context;
    private List<OptionValue> items = new ArrayList<>();;
    /**
     * -1 means nothing is selected in single-select mode.
     */
    int selectedPosition = -1;
    boolean multiSelect = false;
    /**
     * Holds positions as decimal strings, e.g. "3" for the fourth row, rather than option ids.
     */
    private List<String> selectedIds  = new ArrayList<>();

    /**
     * The selection list is kept by reference, so later changes to it show on the next redraw.
     */
    public OptionAdapter(Context context, List<OptionValue> data, Boolean isMulti, List<String> map, List<ProductOption> dependency) {
        this.context = context;
        this.items = data;
        this.multiSelect = isMulti;
        this.selectedIds = map;
    }

    public void update(List<OptionValue> items, int position, List<String> map) {
        this.items = items;
        this.selectedPosition = position;
        this.selectedIds = map;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is simply the position.
        return arg0;
    }

    /**
     * context.getDrawable needs API 21, hence the lint suppression. Each row is inflated once and
     * then reused through the holder stored in the view's tag.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OptionViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.custom_option_repeatlist, null);
            holder = new OptionViewHolder();
            holder.text = (FontTextView) view.findViewById(R.id.custom_txt);
            holder.icon = (ImageView) view.findViewById(R.id.image_icon);

            view.setTag(holder);
        } else {
            holder = (OptionViewHolder) view.getTag();
        }

        holder.text.setText(items.get(position).getName());
        if (multiSelect) {
            // The position is turned into a string so it can match the stored entries.
            if (!selectedIds.contains(position + "")) {
                holder.icon.setImageDrawable(context.getDrawable(R.color.transparent));
            } else {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_done_green));
            }
        } else {
            if (position == selectedPosition) {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_done_green));
            } else {
                holder.icon.setImageDrawable(context.getDrawable(R.color.transparent));
            }
        }
        return view;
    }


    class OptionViewHolder {
        FontTextView text;
        ImageView icon;
    }
}
