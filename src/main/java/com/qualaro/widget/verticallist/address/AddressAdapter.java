/*
 * Binds a list of Address objects to ListView rows. Each inflated row is reused through an
 * AddressViewHolder stored as the row's tag. A row shows the name, address lines, city, state,
 * country, phone and zipcode, plus edit and delete buttons and a check mark. In selectable mode, a
 * tap on a row records its position, tells the select listener, and redraws the list so only that
 * row carries the green check. Edit and delete taps pass the row position on to their listeners;
 * the adapter never changes the list itself.
 */
package com.qualaro.widget.verticallist.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.Address;
import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * setAddresses stores the caller's list reference itself. Changes the caller makes later
     * therefore show up on the next notifyDataSetChanged.
     */
    private List<Address> addresses;
    private Context context;
    /**
     * -1 means no row is selected. The value is only changed by row taps, so it stays the same
     * when setAddresses loads a new list.
     */
    private Integer selectedPosition = -1;
    private AddressItemListener selectListener;
    private AddressItemListener deleteListener;
    private AddressItemListener editListener;

    /**
     * Decides whether rows show the check mark and respond to taps. Set together with the list in
     * setAddresses.
     */
    private Boolean selectable = true;

    /**
     * One interface serves three separate listener slots. Each slot only ever has its own matching
     * method called.
     */
    public interface AddressItemListener {
        void onSelect(int position);
        void onDelete(int position);
        void onEdit(int position);
    }

    public AddressAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.addresses = new ArrayList<>();
    }

    public void setDeleteListener(AddressItemListener addressItemListener){
        this.deleteListener = addressItemListener;
    }

    public void setEditListener(AddressItemListener addressItemListener){
        this.editListener = addressItemListener;
    }

    /**
     * Does not redraw by itself. The caller must call notifyDataSetChanged, as
     * AddressListView.setAddresses does.
     */
    public void setAddresses(List<Address> addresses, Boolean selectable) {
        this.addresses = addresses;
        this.selectable = selectable;
    }

    @Override
    public int getCount() {
        return this.addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return this.addresses.get(i);
    }

    public void setSelectListener(AddressItemListener listener){
        this.selectListener = listener;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions and shift when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        AddressViewHolder viewHolder;

        // The views and the holder are only built when a row is first inflated. A recycled row
        // reuses the holder from its tag, so every value below must be set on every bind to
        // overwrite the previous row's content.
        if (convertView == null) {
            // Inflating with a null root means the template root's own layout_ attributes are not
            // applied.
            convertView = inflater.inflate(R.layout.template_address, null);
            viewHolder = new AddressViewHolder();
            viewHolder.nameText = (FontTextView) convertView.findViewById(R.id.name_textview);
            viewHolder.address1Text = (FontTextView) convertView.findViewById(R.id.address1_textview);
            viewHolder.address2Text = (FontTextView) convertView.findViewById(R.id.address2_textview);
            viewHolder.cityText = (FontTextView) convertView.findViewById(R.id.city_textview);
            viewHolder.countryText = (FontTextView) convertView.findViewById(R.id.country_textview);
            viewHolder.stateText = (FontTextView) convertView.findViewById(R.id.state_textview);
            viewHolder.phoneText = (FontTextView) convertView.findViewById(R.id.phonenumber_textview);
            viewHolder.pincodeText = (FontTextView) convertView.findViewById(R.id.pincode_textview);
            viewHolder.addressLayout = (LinearLayout) convertView.findViewById(R.id.address_layout);
            viewHolder.editButton = (Button) convertView.findViewById(R.id.edit_button);
            viewHolder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            viewHolder.checkImage = (ImageView) convertView.findViewById(R.id.check_imageview);
            convertView.setTag(viewHolder);
            // Typefaces are set only once per inflated row, because recycled rows keep them.
            viewHolder.editButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            viewHolder.deleteButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        } else {
            viewHolder = (AddressViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        viewHolder.nameText.setText(address.getFirstName());
        viewHolder.address1Text.setText(address.getAddress1());

        if (address.getAddress2() != null) {
            if (address.getAddress2().equals(null))
                viewHolder.address2Text.setVisibility(View.GONE);
            else if (address.getAddress2().length() == 0)
                viewHolder.address2Text.setVisibility(View.GONE);
            else {
                viewHolder.address2Text.setVisibility(View.VISIBLE);
                viewHolder.address2Text.setText(address.getAddress2());
            }
        } else {
            viewHolder.address2Text.setVisibility(View.GONE);
        }

        try {

            viewHolder.cityText.setText(address.getCity());
            viewHolder.countryText.setText(address.getCountry());
            viewHolder.stateText.setText(address.getState());
            viewHolder.phoneText.setText(address.getPhone());
            // An exception from any field here skips the rest of this
            // block for this row.
            viewHolder.pincodeText.setText(address.getZipcode() != null ? address.getZipcode().toString() : "");

            // Listeners are replaced on every bind so that a recycled row reports its current
            // position rather than the one it was first built for.
            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editListener.onEdit(position);
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteListener.onDelete(position);
                }
            });

            // For example, after row 2 is tapped, selectedPosition is 2, and the redraw paints row
            // 2 green and every other row black.
            if (selectedPosition == position) {
                viewHolder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_green));
            } else {
                viewHolder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_black));
            }

            // In non-selectable mode the check mark is hidden and the row listener is cleared, so
            // a recycled row does not keep a tap handler from an earlier selectable bind.
            if (selectable) {
                viewHolder.checkImage.setVisibility(View.VISIBLE);
                viewHolder.addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPosition = position;
                        if (selectListener != null)
                            selectListener.onSelect(position);

                        // The redraw is needed so that the previously selected row turns back to
                        // black.
                        notifyDataSetChanged();
                    }
                });
            } else {
                viewHolder.checkImage.setVisibility(View.GONE);
                viewHolder.addressLayout.setOnClickListener(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    static class AddressViewHolder {
        TextView nameText;
        TextView address1Text;
        TextView address2Text;
        TextView cityText;
        TextView stateText;
        TextView pincodeText;
        TextView countryText;
        TextView phoneText;
        LinearLayout addressLayout;
        Button editButton;
        Button deleteButton;
        ImageView checkImage;
    }
}
