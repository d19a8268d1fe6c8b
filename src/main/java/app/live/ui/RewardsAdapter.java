/*
 * Lists store-credit transactions in a ListView through BaseAdapter and sends their button taps to
 * an optional listener. getView fills the text fields of a row, formats the amount when it parses
 * as a number, and sets both click handlers again on each bind. setItems replaces the list without
 * notifying, so the caller refreshes the view.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.RewardTransaction;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Rewardify store-credit rows: title, discount code, amount and date, with a copy action (0) and
 * a redeem action (1) reported to the listener with the row's position.
 */
public class RewardsAdapter extends BaseAdapter {

    /**
     * action is 0 for copy and 1 for redeem; position indexes the current item list.
     */
    public interface Listener {
        void onAction(int action, int position);
    }

    private LayoutInflater inflater;
    private List<RewardTransaction> items;
    private Listener listener;

    public RewardsAdapter(Context context, List<RewardTransaction> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference without notifying.
     */
    public void setItems(List<RewardTransaction> items) {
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_rewards, parent, false);
        }
        RewardTransaction item = items.get(position);
        ((FontTextView) view.findViewById(R.id.rewards_title)).setText(item.getTitle());
        ((FontTextView) view.findViewById(R.id.rewards_code)).setText(item.getCode());
        ((FontTextView) view.findViewById(R.id.rewards_date)).setText(item.getDate());
        String amount = item.getAmount();
        try {
            // An amount such as "12.5" is parsed into a float and formatted by PriceFormatter; any
            // exception leaves the raw string in amount.
            amount = PriceFormatter.formatPrice(Float.valueOf(amount));
        } catch (Exception e) {
            // An amount that is not a number is shown as it came.
        }
        ((FontTextView) view.findViewById(R.id.rewards_amount)).setText(amount);
        // The handlers are set again on each bind because a recycled row would otherwise report
        // the position it was first bound to. Taps made before setListener is called are ignored.
        view.findViewById(R.id.rewards_copy).setOnClickListener(v -> {
            if (listener != null) listener.onAction(0, position);
        });
        view.findViewById(R.id.rewards_redeem).setOnClickListener(v -> {
            if (listener != null) listener.onAction(1, position);
        });
        return view;
    }
}
