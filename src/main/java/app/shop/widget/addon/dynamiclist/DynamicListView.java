/*
 * A list view that shows each action as a row with an optional icon followed by the item's name,
 * built without a layout file. setData replaces the items and installs a new Rows adapter. Rows
 * builds a row the first time and reuses convertView after that. The reuse relies on the icon
 * being child 0 and the text being child 1.
 */
package app.shop.widget.addon.dynamiclist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.ActionData;
import app.core.model.AddOnProvider;

import com.bumptech.glide.Glide;
import com.qualaro.phulkari.R;
import com.qualaro.widget.other.AutoListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of actions, one row each: the item's icon when it has an imageUrl, then its name. Like
 * AutoListView it shows every row, so the enclosing scroll view does the scrolling.
 */
public class DynamicListView extends AutoListView {

    private List<ActionData> items = new ArrayList<>();

    public DynamicListView(Context context) {
        super(context);
    }

    public void setData(List<ActionData> items, AddOnProvider addOn) {
        // A null list is stored as empty, so the adapter reports zero rows.
        this.items = items != null ? items : new ArrayList<ActionData>();
        setAdapter(new Rows());
    }

    private class Rows extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id refers to a different item after setData changes
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // The cast holds because Rows only ever returns LinearLayouts, so any recycled view is
            // one of its own rows.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                int padding = getResources().getDimensionPixelSize(R.dimen.widget_row_padding);
                int iconSize = getResources().getDimensionPixelSize(R.dimen.widget_row_icon_size);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                ImageView icon = new ImageView(context);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                // The end margin separates the icon from the name. While the icon is GONE its
                // margin is not applied, so the name starts at the row padding.
                iconParams.setMarginEnd(padding);
                row.addView(icon, iconParams);
                row.addView(new TextView(context));
            }
            ActionData item = items.get(position);
            ImageView icon = (ImageView) row.getChildAt(0);
            String imageUrl = item.getImageUrl();
            // Both branches set the visibility explicitly because a reused row keeps the state of
            // the item it last showed. Without this, a row that had an icon, reused for an item
            // with no URL, would still show the old image.
            if (imageUrl != null && imageUrl.length() > 0) {
                icon.setVisibility(VISIBLE);
                Glide.with(context).load(imageUrl).into(icon);
            } else {
                icon.setVisibility(GONE);
            }
            ((TextView) row.getChildAt(1)).setText(item.getName());
            return row;
        }
    }
}
