/*
 * Supplies the list rows for pickup stores, reusing a recycled row view when one is given and
 * rebinding every field on it. A row's address joins its non-empty parts with commas, and the tick
 * shows on the row whose position equals the stored selection. setSelectedPosition only records
 * the index, so rows show a new selection the next time they are bound.
 */
package app.telrivel;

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
 * Pickup store rows: company name and address, with a tick on the selected one. The stores are
 * copied into the adapter's own list, since the caller also adds each loaded page to the list it
 * passed in; addItems appends a page and refreshes.
 */
public class StoreAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TelrivelClient.PickupLocation> stores;
    /**
     * -1 matches no row position, so no tick shows until a position is set.
     */
    private int selectedPosition = -1;

    public StoreAdapter(Context context, List<TelrivelClient.PickupLocation> stores) {
        this.inflater = LayoutInflater.from(context);
        this.stores = new ArrayList<>(stores);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void addItems(List<TelrivelClient.PickupLocation> page) {
        stores.addAll(page);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Object getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when none is recycled; the name, address and tick below are set
        // on every call, so a reused row keeps nothing from its earlier store.
        if (view == null) {
            view = inflater.inflate(R.layout.row_store, parent, false);
        }
        TelrivelClient.PickupLocation store = stores.get(position);
        ((FontTextView) view.findViewById(R.id.store_name)).setText(store.getCompanyName());
        StringBuilder address = new StringBuilder();
        String[] parts = {store.getAddressLine1(), store.getAddressLine2(), store.getCity(),
                store.getState(), store.getPostalCode(), store.getCountry()};
        // Null or empty parts are skipped and the separator goes only between kept parts, so "12
        // Main St", null, "Pune" gives "12 Main St, Pune" with no stray commas.
        for (String part : parts) {
            if (part == null || part.length() == 0) continue;
            if (address.length() > 0) address.append(", ");
            address.append(part);
        }
        ((FontTextView) view.findViewById(R.id.store_location_address)).setText(address);
        // INVISIBLE rather than GONE keeps the tick's space, so ticked and unticked rows lay out
        // alike.
        view.findViewById(R.id.store_selected).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
