/*
 * Lists NotificationItem rows whose list arrives after construction through setItems. Until then
 * the count is 0 and the list view stays empty. setItems only swaps the reference, so the caller
 * must call notifyDataSetChanged for the rows to redraw.
 */
package app.core.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.NotificationItem;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Notification rows: title and message. setItems does not notify.
 */
public class NotificationAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NotificationItem> items;

    public NotificationAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<NotificationItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which keeps the adapter usable between construction and the
        // first setItems.
        return items == null ? 0 : items.size();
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
        // Recycled rows are reused; both texts are overwritten for the new position.
        if (view == null) {
            view = inflater.inflate(R.layout.row_notification, parent, false);
        }
        NotificationItem item = items.get(position);
        ((FontTextView) view.findViewById(R.id.notification_title)).setText(item.getNotificationTitle());
        ((FontTextView) view.findViewById(R.id.notification_message)).setText(item.getNotificationMessage());
        return view;
    }
}
