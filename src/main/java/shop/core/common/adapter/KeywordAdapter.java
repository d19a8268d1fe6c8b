/*
 * BaseAdapter that shows a list of keyword strings, one inflated row_keyword view per entry with
 * the text in its keyword_text view. The adapter keeps the caller's list itself rather than a
 * copy, so edits to that list show on the next redraw. The list must be non-null, since getCount
 * calls size on it.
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

/**
 * Suggested search keywords. setKeywords does not notify.
 */
public class KeywordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> keywords;

    public KeywordAdapter(Context context, ArrayList<String> keywords) {
        this.inflater = LayoutInflater.from(context);
        this.keywords = keywords;
    }

    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public Object getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced; a new row is inflated only when
        // none is offered.
        if (view == null) {
            view = inflater.inflate(R.layout.row_keyword, parent, false);
        }
        ((FontTextView) view.findViewById(R.id.keyword_text)).setText(keywords.get(position));
        return view;
    }
}
