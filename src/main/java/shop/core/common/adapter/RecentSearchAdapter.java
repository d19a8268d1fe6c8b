/*
 * BaseAdapter that lists recent search strings, one row_recent_search view per entry with the text
 * in its recent_search_text view. It starts with an empty list, so it shows no rows until
 * setSearches is called. setSearches keeps the caller's list by reference, and rows are recycled
 * with only their text replaced.
 */
package shop.core.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent search terms, newest first as given. setSearches does not notify.
 */
public class RecentSearchAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> searches = new ArrayList<>();

    public RecentSearchAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setSearches(List<String> searches) {
        // A null list here would make the next getCount throw, since it calls size on it.
        this.searches = searches;
    }

    @Override
    public int getCount() {
        return searches.size();
    }

    @Override
    public Object getItem(int position) {
        return searches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an entry that moves.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_recent_search, parent, false);
        }
        ((FontTextView) view.findViewById(R.id.recent_search_text)).setText(searches.get(position));
        return view;
    }
}
