/*
 * ListView adapter for credit history entries. Rows are recycled through a holder kept in the
 * view's tag.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.RewardTransaction;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Flits credit history rows: title, amount and date. The list is held by reference.
 */
public class FlitsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RewardTransaction> items;

    static class FlitsHolder {
        FontTextView titleText;
        FontTextView amountText;
        FontTextView dateText;
    }

    /**
     * The list must be non-null because getCount reads its size without a check. Later changes to
     * the list show after the caller calls notifyDataSetChanged.
     */
    public FlitsAdapter(Context context, List<RewardTransaction> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FlitsHolder holder;
        // The three text views are looked up once per inflated row and cached in the tag for
        // recycled rows.
        if (view == null) {
            view = inflater.inflate(R.layout.row_flits, parent, false);
            holder = new FlitsHolder();
            holder.titleText = view.findViewById(R.id.flits_title);
            holder.amountText = view.findViewById(R.id.flits_amount);
            holder.dateText = view.findViewById(R.id.flits_date);
            view.setTag(holder);
        } else {
            holder = (FlitsHolder) view.getTag();
        }
        RewardTransaction item = items.get(position);
        holder.titleText.setText(item.getTitle());
        // The amount and the date are shown as the strings parseHistoryList stored, with no price
        // or date formatting applied here.
        holder.amountText.setText(item.getAmount());
        holder.dateText.setText(item.getDate());
        return view;
    }
}
