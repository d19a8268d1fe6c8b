/*
 * A ListView that owns an AddressAdapter and passes the adapter's select, delete and edit events
 * on to listeners set on this view. setAddresses loads the data, selects the first row, and then
 * fixes the view's height to the measured height of all its rows plus dividers. The whole list is
 * therefore laid out at once rather than scrolling inside its own bounds.
 */
package com.qualaro.widget.verticallist.address;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.core.model.Address;

import java.util.List;

public class AddressListView extends ListView {

    private AddressAdapter adapter;
    private Context context;
    /**
     * Each slot may hold a different listener object; only the method matching the slot is called
     * on it.
     */
    private AddressListener selectListener;
    private AddressListener deleteListener;
    private AddressListener editListener;

    /**
     * This is still the default true when the constructor body runs, so the select relay is always
     * installed. setAddresses only changes it afterwards.
     */
    private Boolean selectable = true;

    public interface AddressListener {
        void onSelect(int position);
        void onDelete(int position);
        void onEdit(int position);
    }

    public void setOnAddressSelectedListener(AddressListener listener){
        this.selectListener = listener;
    }

    public void setOnDeleteButtonClickedListener(AddressListener listener){
        this.deleteListener = listener;
    }

    public void setOnEditButtonClickedListener(AddressListener listener){
        this.editListener = listener;
    }

    /**
     * Both shorter constructors chain to the three-argument one, using the platform listViewStyle
     * as the default style.
     */
    public AddressListView(Context context) {
        this(context, null);
    }

    public AddressListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public AddressListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.adapter = new AddressAdapter(this.context);

        if (selectable) {
            this.adapter.setSelectListener(new AddressAdapter.AddressItemListener() {
                @Override
                public void onSelect(int position) {
                    // The select relay checks for a missing listener, so rows can be tapped before
                    // setOnAddressSelectedListener is called.
                    if (selectListener != null)
                        selectListener.onSelect(position);
                }

                @Override
                public void onDelete(int position) {

                }

                @Override
                public void onEdit(int position) {

                }
            });
        }

        // The delete and edit relays are installed whatever the selectable mode is, so both
        // buttons are wired in either mode.
        this.adapter.setDeleteListener(new AddressAdapter.AddressItemListener() {
            @Override
            public void onSelect(int position) {

            }

            @Override
            public void onDelete(int position) {
                deleteListener.onDelete(position);
            }

            @Override
            public void onEdit(int position) {

            }
        });

        this.adapter.setEditListener(new AddressAdapter.AddressItemListener() {
            @Override
            public void onSelect(int position) {

            }

            @Override
            public void onDelete(int position) {

            }

            @Override
            public void onEdit(int position) {
                editListener.onEdit(position);
            }
        });

        this.setAdapter(adapter);
    }

    public void setAddresses(List<Address> addresses, Boolean canSelect){
        this.selectable = canSelect;

        adapter.setAddresses(addresses, canSelect);
        adapter.notifyDataSetChanged();

        // Selection is only set for a non-empty list, because an empty list has no row 0.
        if (addresses.size() > 0)
            setSelection(0);

        // Lets focusable children such as the edit and delete buttons take focus inside the rows.
        setItemsCanFocus(true);
        adjustHeightToContent();
    }

    // Sets the list height to the sum of all item heights and dividers
    public boolean adjustHeightToContent(){
        ListAdapter listAdapter = this.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;

            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                try {
                    // Each row is built fresh, with no convertView. measure(0, 0) passes an
                    // UNSPECIFIED spec, so the row reports its natural height. A row that throws
                    // adds nothing to the total.
                    View item = listAdapter.getView(itemPos, null, this);
                    item.measure(0, 0);
                    totalItemsHeight += item.getMeasuredHeight();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Dividers only sit between rows. For example, three rows of 100 px with a 2 px
            // divider give 300 + 2 × 2 = 304 px. With zero rows, max keeps the divider term at 0.
            int totalDividersHeight = this.getDividerHeight() * Math.max(0, numberOfItems - 1);
            ViewGroup.LayoutParams params = this.getLayoutParams();
            // This replaces whatever height the layout declared, so the view is exactly as tall as
            // its content.
            params.height = totalItemsHeight + totalDividersHeight;
            this.setLayoutParams(params);
            this.requestLayout();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the addresses in selectable mode.
     */
    public void setSource(List<Address> addresses) {
        this.setAddresses(addresses, true);
    }
}
