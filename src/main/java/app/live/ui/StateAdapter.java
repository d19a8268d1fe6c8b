/*
 * Supplies province names to the state picker through BaseAdapter, reusing recycled rows and
 * setting only the name text.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.Country;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Province names for the state picker. setProvinces does not notify.
 */
public class StateAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Country.Province> provinces;

    public StateAdapter(Context context, List<Country.Province> provinces) {
        this.inflater = LayoutInflater.from(context);
        this.provinces = provinces;
    }

    /**
     * Replaces the list reference; the caller refreshes the picker afterwards.
     */
    public void setProvinces(List<Country.Province> provinces) {
        this.provinces = provinces;
    }

    @Override
    public int getCount() {
        return provinces.size();
    }

    @Override
    public Object getItem(int position) {
        return provinces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the caller maps a chosen id back to a province through
        // getItem.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_state, parent, false);
        }
        ((FontTextView) view.findViewById(R.id.state_name)).setText(provinces.get(position).getStateName());
        return view;
    }
}
