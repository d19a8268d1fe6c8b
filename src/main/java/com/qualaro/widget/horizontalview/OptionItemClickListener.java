/*
 * Handles a tap on one option value inside a selection dialog and writes the choice back to the
 * row that opened it. For checkbox options the tapped index is toggled in the row holder's
 * selectedValues and the names are joined for display. The dialog's OptionAdapter is then
 * refreshed and the owning ProductOptionAdapter is told through selectValue. For any other type
 * the dialog closes and the single index is stored in the owner's selectedDateIndex before the
 * same callback runs.
 */
package com.qualaro.widget.horizontalview;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import app.core.model.OptionValue;
import app.core.model.ProductOption;

import java.util.List;

class OptionItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * All seven values are fixed at construction, so one listener serves one row position and one
     * open dialog.
     */
    final ProductOptionAdapter owner;
    final ProductOption option;
    final ProductOptionAdapter.ViewHolder holder;
    final OptionAdapter adapter;
    final int position;
    final List items;
    final Dialog dialog;



    OptionItemClickListener(ProductOptionAdapter owner, ProductOption option, ProductOptionAdapter.ViewHolder holder, OptionAdapter adapter, int position, List items, Dialog dialog) {
        this.owner = owner;
        this.option = option;
        this.holder = holder;
        this.adapter = adapter;
        this.position = position;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Checkbox options toggle several values; other types pick one value and close the dialog
        if(this.option.getType().equalsIgnoreCase("checkbox")){

            // Indices are kept as decimal strings, so tapping index 2 twice first adds "2" and
            // then removes it.
            if (this.holder.selectedValues.contains(index + "")) {
                this.holder.selectedValues.remove(index + "");
            } else {
                this.holder.selectedValues.add(index + "");
            }
            // Names follow the order in which the indices were added; with "0" then "2" selected
            // and names Red and Blue, the loop builds "Red, Blue, ".
            String selectedValueString = "";
            if (this.holder.selectedValues.size() > 0) {
                for (int i = 0; i < this.holder.selectedValues.size(); i++) {
                    int selectedIndex = Integer.parseInt(this.holder.selectedValues.get(i));
                    OptionValue optionValue = (OptionValue) this.option.getOptionValues().get(selectedIndex);
                    selectedValueString = selectedValueString + optionValue.getName() + ", ";
                }
                // Cuts the last two characters, the trailing comma and space, giving "Red, Blue";
                // an empty selection skips this and leaves an empty string.
                selectedValueString = selectedValueString.substring(0, selectedValueString.length() - 2).trim();
            }

            this.adapter.update(this.option.getOptionValues(),this.owner.selectedDateIndex, this.holder.selectedValues);
            this.adapter.notifyDataSetChanged();
            this.owner.selectValue(this.holder, this.position, index, this.items, selectedValueString);
            this.holder.selectedValueText.setText(selectedValueString);

        } else {
            this.dialog.dismiss();
            OptionValue optionValue = (OptionValue) this.option.getOptionValues().get(index);
            this.holder.selectedValueText.setText(optionValue.getName());

            this.owner.selectedDateIndex = index;
            this.owner.selectValue(this.holder, this.position, index, this.items);
        }
    }
}
