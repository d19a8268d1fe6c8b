/*
 * Adapts a list of Category objects, supplied by the caller, for a list view. Each row shows the
 * category's name and an arrow when the category has children. The adapter keeps the caller's list
 * reference, so later changes to that list show after notifyDataSetChanged.
 */
package app.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.Category;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * One level of the category tree: each category's name, with an arrow on those that open a
 * deeper level.
 */
public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Category> categories;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; both fields are set again below, so nothing from its
        // previous position remains.
        if (view == null) {
            view = inflater.inflate(R.layout.row_category, parent, false);
        }
        Category category = categories.get(position);
        ((FontTextView) view.findViewById(R.id.category_name)).setText(category.getName());
        // GONE, not INVISIBLE, so leaf rows give up the arrow's space; getChildArray must return a
        // list, empty for a leaf.
        view.findViewById(R.id.category_arrow).setVisibility(category.getChildArray().isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
