/*
 * Fills a list of delivery-availability rows: setItems supplies the AvailabilityResult list, and
 * getView shows each result's message with a green tick when it is available or a red cross when
 * it is not, reusing recycled rows through a holder kept in the view's tag.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.core.model.AvailabilityResult;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

public class DeliveryInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AvailabilityResult> items;
    private Context context;

    /**
     * Holds a row's text and icon views; getView stores it in the row's tag when the row is first
     * inflated and reads it back when the list hands over a recycled row, so findViewById runs
     * once per row.
     */
    static class DeliveryInfoHolder {
        FontTextView deliveryText;
        ImageView availableImage;
    }

    public DeliveryInfoAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Must be called before the list asks for rows, because getCount, getItem and getView all read
     * this list without a null check.
     */
    public void setItems(List<AvailabilityResult> items) {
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
        DeliveryInfoHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.template_delivery_info, null);
            holder = new DeliveryInfoHolder();
            holder.deliveryText = view.findViewById(R.id.delivery_text);
            holder.availableImage = view.findViewById(R.id.available_img);
            view.setTag(holder);
        } else {
            holder = (DeliveryInfoHolder) view.getTag();
        }
        holder.deliveryText.setText(items.get(position).getMessage());
        if (items.get(position).isAvailable()) {
            holder.availableImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_green));
        } else {
            holder.availableImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_close_red));
        }
        return view;
    }
}
