/*
 * Draws each option value as a cell with a thin border and rounded corners, choosing one of three
 * looks: sold out, selected or plain. selectedIndex marks the chosen cell, and updateSelection
 * replaces the list and toggles that index. centerText and columnType shape the cells as they are
 * created and bound.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.model.AppConstants;
import app.core.model.OptionValue;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

public class OptionValuesAdapter extends RecyclerView.Adapter<OptionValuesAdapter.OptionValueViewHolder> {

    private List<OptionValue> optionValues;
    Context context;
    private boolean centerText = false;
    /**
     * Compared with 1 in onBindViewHolder to decide whether sold-out styling applies when
     * STORE_PLATFORM matches the string in that check.
     */
    private int columnType = -1;
    /**
     * -1 means no cell is selected; other values are positions in optionValues.
     */
    public int selectedIndex = -1;

    public OptionValuesAdapter(Context cntxt, List<OptionValue> optionValues, boolean centerText, int columnType) {
        this.optionValues = optionValues;
        this.context = cntxt;
        this.centerText = centerText;
        this.columnType = columnType;
    }

    @Override
    public int getItemCount() {
        return optionValues.size();

    }

    @Override
    public void onBindViewHolder(OptionValuesAdapter.OptionValueViewHolder holder, final int position) {
        OptionValue value = optionValues.get(position);
        holder.valueText.setText(value.getName());

        // A fresh drawable on every bind, so a recycled cell never keeps the stroke or fill of the
        // value it showed before.
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(dpToPx(1), Color.BLACK);
        gd.setCornerRadius(dpToPx(2));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.valueText.setLayoutParams(layoutParams);

        // False only when STORE_PLATFORM matches the string here and columnType is not 1;
        // out-of-stock values then skip the struck-through look and fall through to the selected
        // or plain branch.
        boolean applyStyles = !(AppConstants.STORE_PLATFORM.equals("Shopify") && columnType != 1);

        if (!value.isStockAvailable() && applyStyles) {
            gd.setStroke(dpToPx(1), context.getResources().getColor(R.color.option_sold_out_color));
            String colorString = String.format("%08x", Color.parseColor(AppConstants.PRIMARY_COLOR));
            String aaColStr = colorString.substring(2, colorString.length());
            int lighterAAColor = Color.parseColor("#ff" + aaColStr);

            gd.setColor(context.getResources().getColor(R.color.option_sold_out_color));
            holder.valueText.setTextColor(context.getResources().getColor(R.color.option_sold_out_text_color));
            holder.valueText.setTypeface(AppConstants.TYPEFACE_BOLD);
            holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (position == this.selectedIndex) {

            // A non-null but empty OPTION_VALUE_COLOR sets no fill and leaves the black stroke
            // from above; only null falls back to the fixed fill below.
            if (AppConstants.OPTION_VALUE_COLOR != null)
            {
                if (! AppConstants.OPTION_VALUE_COLOR.isEmpty()) {
                    gd.setStroke(dpToPx(1), Color.parseColor(AppConstants.OPTION_VALUE_COLOR));
                    // Formats the ARGB colour as eight hex digits, drops the first two alpha
                    // digits and prefixes "ff", so 0x80112233 becomes "#ff112233", the same colour
                    // fully opaque.
                    String colorString = String.format("%08x", Color.parseColor(AppConstants.OPTION_VALUE_COLOR));
                    String aaColStr = colorString.substring(2, colorString.length());
                    int lighterAAColor = Color.parseColor("#ff" + aaColStr);
                    gd.setColor(lighterAAColor);
                }
            }
            else {
                gd.setColor(Color.parseColor("#0099cc"));
            }
            // Selected text is white and bold whatever fill was chosen.
            holder.valueText.setTextColor(context.getResources().getColor(R.color.white));
            holder.valueText.setTypeface(AppConstants.TYPEFACE_BOLD);
            // Strike-through is cleared explicitly because the same view may have drawn a sold-out
            // value earlier.
            holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            gd.setStroke(dpToPx(1), context.getResources().getColor(R.color.gray_text_extra_light));
            gd.setColor(Color.WHITE);
            holder.valueText.setTextColor(context.getResources().getColor(R.color.secondary_text_color));
            holder.valueText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
        // The drawable goes on the row's LinearLayout, not on the text view, so the border wraps
        // the whole cell.
        holder.parent.setBackground(gd);
    }

    @Override
    public OptionValuesAdapter.OptionValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View optionView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_option_values, parent, false);

        OptionValuesAdapter.OptionValueViewHolder vh = new OptionValuesAdapter.OptionValueViewHolder(optionView);
        return vh;
    }

    public class OptionValueViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parent;
        FontTextView valueText;

        /**
         * Reads the outer centerText when the holder is built, so a later change to it does not
         * affect holders already created.
         */
        public OptionValueViewHolder(View v) {
            super(v);
            valueText = (FontTextView) v.findViewById(R.id.tv_option_values);
            parent = (LinearLayout) v.findViewById(R.id.parent);
            try {
                if (centerText) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    parent.setLayoutParams(layoutParams);
                    valueText.setGravity(Gravity.CENTER);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Uses the system display metrics and adds 0.5 before truncating to round: at density 2.625,
     * 1dp is 3.125 and becomes 3 px, and 2dp is 5.75 and becomes 5.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Selecting the index already selected clears it to -1, so a second tap deselects. The method
     * does not notify the adapter, so the caller must call notifyDataSetChanged for the cells to
     * redraw.
     */
    public void updateSelection(List<OptionValue> optionValues,
                                int newSelection, int columnType) {
        this.columnType = columnType;
        this.optionValues = optionValues;
        if (selectedIndex == newSelection)
            selectedIndex = -1;
        else
            selectedIndex = newSelection;
    }
}
