/*
 * Binds one list row per product option and turns the user's picks into OptionValue reports.
 * getView picks the row layout from the option type and the store platform. General pickers show a
 * horizontal grid of values, or, for custom options, a text that opens a multi-select dialog.
 * Custom text options bind a TextWatcher, and on the two platforms checked in getView's last
 * branch, date and text options inflate their own layouts. Grid taps and automatic picks go
 * through selectValue, and linked value pairs found through selectedOption leave row positions in
 * selectedGroupIndex and selectedValueIndex for the next bind.
 */
package com.qualaro.widget.horizontalview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.OptionValue;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.ProductVariant;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows map one to one onto the list product.getOptions() returned, and the positions given to the
 * listeners are indexes into that list.
 */
public class ProductOptionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;
    private List<ProductOption> options;
    public OptionSelectListener optionSelectListener;
    /**
     * The date, text and last-branch grid paths call this directly, so setValueListener has to run
     * before users reach those rows.
     */
    public OptionValueListener valueListener;

    /**
     * In this file, onValueSelected is called only when a last-branch text field loses focus; grid
     * taps, automatic picks and date picks all report through onValueDeselected.
     */
    public interface OptionValueListener {
        void onValueSelected(ProductOption productOption, OptionValue optionValue, int index);

        void onValueDeselected(ProductOption productOption, OptionValue optionValue, int index);
    }

    public interface OptionSelectListener {
        void onOptionSelected(ProductOption option, OptionValue value, int index, String text);
    }

    public interface OptionClickListener {

    }
    private boolean showSizeChart;
    /**
     * Each key is tested as a substring of the lowercased option name, so a key with uppercase
     * letters never matches.
     */
    JSONObject sizeChartKeys;

    private Product2 product;
    /**
     * Holds the option whose value names encode linked pairs such as "(12x34)". While it is null,
     * no linking or linked highlighting happens.
     */
    private ProductOption selectedOption = null;
    /**
     * Static, so every adapter instance shares it. Each in-stock tap on a last-branch grid with
     * linking active replaces it.
     */
    public static List<OptionValue> pendingOptions;
    /**
     * Both hold row positions, not value indexes. selectedGroupIndex is the row holding the y id
     * of a linked pair, selectedValueIndex the row holding the x id, and -1 means not found.
     */
    private int selectedGroupIndex = -1, selectedValueIndex = -1;
    int selectedDateIndex = 0;
    String selectedDateText = "";
    private String saleType;

    public ProductOptionAdapter(Context context, Product2 product, boolean showSizeChart, JSONObject sizeChartKeys, String saleType) {

        inflater = LayoutInflater.from(context);
        this.context = context;
        options = product.getOptions();
        this.product = product;
        this.showSizeChart = showSizeChart;
        this.sizeChartKeys = sizeChartKeys;
        this.saleType = saleType;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's views so a recycled row skips findViewById. It also keeps state that must
     * follow the row: the checked names of a custom option, the option they belong to, and the
     * listeners to remove before new ones are added.
     */
    static class ViewHolder {
        FontTextView title;
        ImageView icon;
        HorizontalRecyclerView recyclerView;
        FontTextView sizeChartText;

        //Kartrocket kind
        FontTextView dateText;
        FontTextView dateLabel;
        EditText editText;
        FontTextView optionTitle;
        FrameLayout frameLayout;
        LinearLayout horizontalContainer;
        FontTextView customTitle, selectedValueText;
        EditText typableInput;
        /**
         * Cleared whenever the holder is bound to a different custom option, compared by
         * reference.
         */
        List<String> selectedValues = new ArrayList<>();
        ProductOption boundCustomOption;
        BannerTouchListener touchListener;
        TextWatcher textWatcher;
    }

    /**
     * For "Size" the result is "Size*", with the span covering 4 to 5, so only the asterisk is
     * red. The exclusive flags keep text appended later, such as the ":" for general pickers, in
     * the default color.
     */
    private SpannableStringBuilder withRequiredMarker(String label) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(label);

        int start = sb.length();
        sb.append("*");
        int end = sb.length();
        sb.setSpan(
                new ForegroundColorSpan(Color.RED),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return sb;
    }

    /**
     * A recycled holder keeps its RecyclerView. Without this removal each bind would add another
     * listener, and one tap would fire the handlers of every option the row had shown.
     */
    private void setTouchListener(ViewHolder holder, BannerTouchListener listener) {
        if (holder.touchListener != null) {
            holder.recyclerView.removeOnItemTouchListener(holder.touchListener);
        }
        holder.touchListener = listener;
        holder.recyclerView.addOnItemTouchListener(listener);
    }

    /**
     * Rows read this only when they bind or are tapped, so the change shows once the list rebinds.
     */
    public void setSelectedOption(ProductOption option) {
        this.selectedOption = option;
    }

    /**
     * Collects the values of selectedOption whose name contains "(", the tapped value's id and
     * "x" in a row. For id "12", a name containing "(12x" matches. The list is empty when no linked option
     * is set.
     */
    private List<OptionValue> findLinkedOptions(OptionValue optionValue) {
        List<OptionValue> linkedOptions = new ArrayList<>();
        if (selectedOption == null)
            return linkedOptions;
        // Stays empty when nothing matches, and highlightLinkedOption then returns without
        // touching the indexes.
        String valueId = "";
        for (OptionValue value : selectedOption.getOptionValues()) {
            if (value.getName().contains("(" + optionValue.getOptionValueId() + "x")) {
                linkedOptions.add(value);
                valueId = optionValue.getOptionValueId();
            }
        }
        highlightLinkedOption(valueId);

        return linkedOptions;
    }

    /**
     * Takes the first linked value name that holds valueId as its x or y id, reads the text
     * between its parentheses and splits it on "x". For "Combo (12x34)", x is "12" and y is "34". The method
     * then records which option group holds each id.
     */
    private void highlightLinkedOption(String valueId) {
        try {
            // An empty id or a null linked option leaves the previous indexes in place.
            if (valueId.length() != 0 && selectedOption != null) {
                String value = "";
                for (OptionValue v : selectedOption.getOptionValues()) {//for (x,y) product
                    // Matches the id in either slot, "(12x" for x or "x12)" for y, so either half
                    // of a pair finds the same name.
                    if (v.getName().contains("(" + valueId + "x") || v.getName().contains("x" + valueId + ")")) {
                        value = v.getName();
                        break;
                    }
                }
                if (value.length() == 0) return;

                int startTag = value.indexOf("(");
                int endTag = value.indexOf(")");
                // Takes the text between the first "(" and the first ")". If ")" comes first,
                // substring throws and the outer catch leaves the indexes unchanged.
                value = value.substring(startTag + 1, endTag);
                String x = value.split("x")[0];//optVal of x
                // split cuts at every "x", so "12x34" gives ["12", "34"]. Text with no "x" has no
                // second element, and the exception skips the reset below.
                String y = value.split("x")[1];//optVal of y

                selectedGroupIndex = -1;
                selectedValueIndex = -1;
                // Scans the rows in order. For "12x34", if row 0 holds id 12 and row 2 holds id
                // 34, selectedValueIndex becomes 0 and selectedGroupIndex becomes 2, and the scan
                // stops at row 2.
                for (int i = 0; i < options.size(); i++) {
                    // A row whose values throw, for example on a null id, is skipped, and the scan
                    // goes on with the next row.
                    try {
                        for (OptionValue v : options.get(i).getOptionValues()) {
                            if (v.getOptionValueId().equals(y)) {
                                selectedGroupIndex = i;
                                // The search stops once both indexes are set. Both are reset
                                // before the search, so only indexes found here count.
                                if (selectedValueIndex != -1)
                                    return;
                            } else if (v.getOptionValueId().equals(x)) {
                                selectedValueIndex = i;
                                if (selectedGroupIndex != -1)
                                    return;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        try {
            // The date and text layouts lack options_twowayview, so a row last used for one of
            // them is inflated afresh rather than reused with a holder that does not fit it.
            if (convertView == null || convertView.findViewById(R.id.options_twowayview) == null) {
                convertView = inflater.inflate(R.layout.template_horizontal_options, null);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.option_title_textview);
                holder.icon = convertView.findViewById(R.id.horizontaloptionadapter_imageview_optionicon);
                holder.recyclerView = convertView.findViewById(R.id.options_twowayview);
                holder.sizeChartText = convertView.findViewById(R.id.sizechart_textview);
                holder.horizontalContainer = convertView.findViewById(R.id.linear_horrizontal_list);
                holder.customTitle = convertView.findViewById(R.id.title_text_customoptions);
                holder.frameLayout = convertView.findViewById(R.id.frame_layout);
                holder.selectedValueText = convertView.findViewById(R.id.custom_option_selected_option_value_textview);
                holder.typableInput = convertView.findViewById(R.id.custom_option_typable_input_edittext);
                holder.typableInput.setTypeface(AppConstants.TYPEFACE_DEFAULT);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (saleType.equals("LiveSale")) {
                holder.title.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            final ProductOption option = options.get(position);
            // Recycled rows keep whatever visibility they had last, so these views are hidden
            // first and each branch shows what it needs.
            holder.selectedValueText.setVisibility(View.GONE);
            holder.typableInput.setVisibility(View.GONE);
            holder.sizeChartText.setVisibility(View.GONE);
            if (showSizeChart) {
                // Stops at the first key found in the name. The click handler is set whenever size
                // charts are on, even while the link stays hidden.
                Iterator<String> iterator = sizeChartKeys.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (option.getName().toLowerCase().contains(key)) {
                        holder.sizeChartText.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                holder.sizeChartText.setOnClickListener(v -> NavigationHelper.openSizeChart(context, product));
            }

            /**GENERAL OPTION*/
            if (option.getOptionType().equals(ProductOption.OptionType.GENERAL_PICKER)) {

                // Shadows the field: here options means this row's values, while this.options is
                // the list of rows.
                final List<OptionValue> options = option.getOptionValues();
                if (option.isCustomOption()) {
                    if (holder.boundCustomOption != option) {
                        holder.selectedValues.clear();
                        holder.boundCustomOption = option;
                    }
                    holder.horizontalContainer.setVisibility(View.GONE);
                    holder.frameLayout.setVisibility(View.VISIBLE);
                    holder.customTitle.setText(option.getName());
                    holder.selectedValueText.setVisibility(View.VISIBLE);
                    // Checkbox options keep whatever text the view already shows; other types show
                    // the first value's name.
                    if (!option.getType().equals("checkbox")) {
                        holder.selectedValueText.setText(option.getOptionValues().get(0).getName());
                    }
                    // Every bind selects index 0 and reports it, so the listener hears about the
                    // first value each time this row is drawn.
                    selectValue(holder, position, 0, options);

                    holder.selectedValueText.setOnClickListener(view -> {

                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_multi_select_options);

                        ImageView closeIcon = dialog.findViewById(R.id.close_icon);
                        TextView doneTxt = dialog.findViewById(R.id.done_txt);
                        TextView customTitle = dialog.findViewById(R.id.custom_title_txt);
                        ListView customOptionList = dialog.findViewById(R.id.custom_option_list);
                        FrameLayout doneLayout = dialog.findViewById(R.id.done_button_layout);
                        FrameLayout doneBtnLayout = dialog.findViewById(R.id.done_button_parent_container);
                        FrameLayout rootRelative = dialog.findViewById(R.id.root_rel);
                        View viewLine = dialog.findViewById(R.id.view_line);

                        customTitle.setText(option.getName());
                        // The holder's selectedValues list goes in as is, the list kept across
                        // dialog openings while the holder stays on this option; this.options
                        // passes the rows, not the values.
                        OptionAdapter adapter = new OptionAdapter(context, option.getOptionValues(), true, holder.selectedValues, this.options);
                        customOptionList.setAdapter(adapter);
                        customOptionList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        adapter.update(option.getOptionValues(), selectedDateIndex, holder.selectedValues);
                        adapter.notifyDataSetChanged();

                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadius(10);
                        drawable.setBounds(0, 50, 0, 0);
                        drawable.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                        doneLayout.setBackground(drawable);
                        customOptionList.setOnItemClickListener(new OptionItemClickListener(this, option, holder, adapter, position, options, dialog));

                        // Heights are in pixels, set on the existing layout params. Dropdowns get
                        // 700 and no Done controls, checkboxes get 940 with Done shown, and other
                        // types keep the layout's own values.
                        if (option.getType().equalsIgnoreCase("dropdown")) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootRelative.getLayoutParams();
                            params.height = 700;
                            doneTxt.setVisibility(View.GONE);
                            doneBtnLayout.setVisibility(View.GONE);
                            viewLine.setVisibility(View.GONE);
                        } else if (option.getType().equalsIgnoreCase("checkbox")) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootRelative.getLayoutParams();
                            params.height = 940;
                            doneTxt.setVisibility(View.VISIBLE);
                            doneBtnLayout.setVisibility(View.VISIBLE);
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        closeIcon.setOnClickListener(view1 -> {
                            dialog.dismiss();
                        });

                        doneTxt.setOnClickListener(view1 -> {
                            dialog.dismiss();
                        });

                        dialog.show();
                    });


                } else {
                    holder.frameLayout.setVisibility(View.GONE);
                    holder.horizontalContainer.setVisibility(View.VISIBLE);
                    if (option.isRequired()) {
                        // Required options read "Name*:" with a red asterisk; optional ones read
                        // "Name: (Optional)".
                        holder.title.setText(withRequiredMarker(option.getName()).append(":"));
                    } else {
                        holder.title.setText(option.getName() + ": " + "(Optional)");
                    }

                    String[] arr = new String[options.size()];
                    int index = 0;
                    for (OptionValue value : options) {
                        arr[index] = value.getName();
                        index++;
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.template_spinner_item, arr);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // showColumns and spanCount come from setMultiSelect, so that call has to come
                    // before rows bind for the grid to use it.
                    holder.recyclerView.setGridItems(options, showColumns, spanCount, this.options.size());
                    holder.recyclerView.setHasFixedSize(true);

                    setTouchListener(holder, new BannerTouchListener(context, new BannerTouchListener.BannerItemListener() {
                        @Override
                        public void onItemClick(View view, int index) {
                            // A tap on the value already highlighted is ignored, so the listener
                            // is not told the same pick twice.
                            if (holder.recyclerView.gridAdapter.selectedIndex != index) {
                                selectValue(holder, position, index, options);
                            }
                        }
                    }));
                }

                // On Shopify, a value the option already holds wins; indexOf gives -1 if it is not
                // in the list, and selectValue then does nothing. A single-option product picks
                // the first value matching an in-stock variant, else index 0. Shopify products
                // with several options and no held value get no pick, and other platforms always
                // get index 0.
                if (FeatureFlags.autoSelectOptionValues) {
                    if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                        if (option.getSelectedOptionValue() != null) {
                            selectValue(holder, position, option.getOptionValues().indexOf(option.getSelectedOptionValue()), options);
                        } else if (product.getOptions().size() == 1) {
                            boolean autoSelected = false;
                            for (int i = 0; i < options.size(); i++) {
                                if (hasAvailableVariant(options.get(i).getName())) {
                                    autoSelected = true;
                                    selectValue(holder, position, i, options);
                                    break;
                                }
                            }
                            if (!autoSelected) {
                                selectValue(holder, position, 0, options);
                            }
                        }
                    } else {
                        selectValue(holder, position, 0, options);
                    }
                }
            } else if (option.getOptionType().equals(ProductOption.OptionType.TEXT_INPUT) && option.isCustomOption()) {
                holder.horizontalContainer.setVisibility(View.GONE);
                holder.frameLayout.setVisibility(View.VISIBLE);
                holder.selectedValueText.setVisibility(View.GONE);
                holder.typableInput.setVisibility(View.VISIBLE);
                holder.customTitle.setText(option.getName());
                // Without this removal, a recycled input would keep the old option's watcher and
                // write that option's value on each keystroke.
                if (holder.textWatcher != null) {
                    holder.typableInput.removeTextChangedListener(holder.textWatcher);
                }
                holder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String value = holder.typableInput.getText().toString();
                        OptionValue optionValueObj = new OptionValue();
                        optionValueObj.setName(value);
                        // Each edit replaces the option's values with one new value holding the
                        // whole text. After typing "Hi" the list holds a single value named "Hi",
                        // which is then selected at index 0.
                        option.setOptionValues(new ArrayList<>());
                        option.addOptionValue(optionValueObj);
                        selectValue(holder, position, 0, option.getOptionValues());
                    }
                };
                holder.typableInput.addTextChangedListener(holder.textWatcher);
            } else {
                // These layouts are inflated fresh on every bind. The holder from the horizontal
                // template is kept, and its date or text fields are pointed at the new views.
                if (AppConstants.STORE_PLATFORM.equals("KartRocket") || AppConstants.STORE_PLATFORM.equals("Opencart")) {
                    if (option.getOptionType().equals(ProductOption.OptionType.DATE)) {
                        // This view gets no tag, and since it has no options_twowayview it is
                        // never taken for reuse.
                        convertView = inflater.inflate(R.layout.template_option_datepicker, null);
                        holder.dateText = convertView.findViewById(R.id.date_text);
                        holder.dateLabel = convertView.findViewById(R.id.date_label);

                        if (option.isRequired())
                            holder.dateLabel.setText(withRequiredMarker(option.getName()));
                        else
                            holder.dateLabel.setText(option.getName());

                        // The same drawable goes to DatePickerListener, which restyles it once a
                        // date is picked.
                        GradientDrawable gd = new GradientDrawable();
                        gd.setStroke(AppUtils.dpToPx(1.0), Color.BLACK);
                        gd.setCornerRadius(AppUtils.dpToPx(2.0));
                        gd.setStroke(AppUtils.dpToPx(1.0), context.getResources().getColor(R.color.gray_text_extra_light));
                        gd.setColor(Color.WHITE);
                        holder.dateText.setBackground(gd);

                        holder.dateText.setOnClickListener(v -> {

                            Calendar cldr = Calendar.getInstance();
                            int day = cldr.get(Calendar.DAY_OF_MONTH);
                            int month = cldr.get(Calendar.MONTH);
                            int year = cldr.get(Calendar.YEAR);

                            // The same holder is passed twice, and a fresh OptionValue is made
                            // each time the picker opens.
                            DatePickerDialog picker = new DatePickerDialog(context, new DatePickerListener(this, holder, gd, holder, new OptionValue(), option, position), year, month, day);

                            // earliest selectable date is the start of today
                            Calendar desiredDate = Calendar.getInstance();
                            DatePicker datePicker = picker.getDatePicker();

                            desiredDate.add(Calendar.DATE, 0);
                            desiredDate.set(Calendar.HOUR_OF_DAY, desiredDate.getMinimum(Calendar.HOUR_OF_DAY));
                            desiredDate.set(Calendar.MINUTE, desiredDate.getMinimum(Calendar.MINUTE));
                            desiredDate.set(Calendar.SECOND, desiredDate.getMinimum(Calendar.SECOND));
                            desiredDate.set(Calendar.MILLISECOND, desiredDate.getMinimum(Calendar.MILLISECOND));
                            datePicker.setMinDate(desiredDate.getTimeInMillis());

                            picker.setTitle("Select Date");
                            picker.show();
                        });
                    } else if (option.getOptionType().equals(ProductOption.OptionType.TEXT_INPUT)) {
                        // The new view gets the holder as its tag.
                        convertView = inflater.inflate(R.layout.template_option_edittext, null);
                        holder.editText = convertView.findViewById(R.id.option_edittext);
                        holder.optionTitle = convertView.findViewById(R.id.option_title);
                        holder.editText.setHint("Enter your message");
                        convertView.setTag(holder);

                        if (option.isRequired())
                            holder.optionTitle.setText(option.getName() + "*");
                        else
                            holder.optionTitle.setText(option.getName());

                        // The text is reported only on focus loss, as name and both ids with stock
                        // marked available; typing without a focus change reports nothing.
                        holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean f) {
                                if (!f) {
                                    EditText editText = (EditText) v;
                                    OptionValue value = new OptionValue();
                                    value.setName(editText.getText().toString());
                                    value.setOptionValueId(editText.getText().toString());
                                    value.setProductOptionValueId(editText.getText().toString());
                                    value.setIsStockAvailable(true);
                                    valueListener.onValueSelected(option, value, position);
                                }
                            }
                        });
                    } else {

                        if (option.isRequired()) {
                            holder.title.setText(withRequiredMarker(option.getName()));
                        } else {
                            holder.title.setText(option.getName());
                        }

                        final List<OptionValue> options = option.getOptionValues();

                        String[] arr = new String[options.size()];
                        try {
                            // Tests the row's first value for a linked pair. If this row holds
                            // either id of that pair, its title gets the red asterisk, replacing
                            // the marker set just above. An empty value list throws here, and the
                            // catch skips the labels below.
                            if (selectedOption != null) {
                                highlightLinkedOption(options.get(0).getOptionValueId());
                                if (selectedValueIndex == position || selectedGroupIndex == position) {
                                    holder.title.setText(withRequiredMarker(option.getName()));
                                } else {
                                    holder.title.setText(option.getName());
                                }
                            }
                            // Labels every row except the y row. A priced value shows "(Out Of
                            // Stock)" when its quantity is "0", else its price, so "Red" at 50.0
                            // with quantity "3" reads "Red (+Rs.50.0)".
                            if (position != selectedGroupIndex) {
                                int index = 0;
                                for (OptionValue value : options) {
                                    if (value.getSellingPrice() > 0.0) {
                                        if (value.getQuantity().equals("0")) {
                                            arr[index] = value.getName() + " " + "(Out Of Stock)";
                                        } else {
                                            arr[index] = value.getName() + " " + "(+Rs." + value.getSellingPrice() + ")";
                                        }
                                    } else {
                                        arr[index] = value.getName();
                                    }
                                    index++;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        holder.recyclerView.setGridItems(options, showColumns, spanCount, this.options.size());


                        setTouchListener(holder, new BannerTouchListener(context, new BannerTouchListener.BannerItemListener() {
                            @Override
                            public void onItemClick(View view, int index) {
                                // A tap outside any item gives -1 and is ignored, and out-of-stock
                                // values get neither a highlight nor a report.
                                if (index != -1) {
                                    if (position != -1) {
                                        OptionValue optionValue = options.get(index);
                                        if (optionValue.isStockAvailable()) {
                                            holder.recyclerView.updateItems(options, index, ProductOptionAdapter.this.options.size());
                                            // With linking active, pendingOptions gets the values
                                            // paired with this one. A non-empty result rebinds
                                            // every row, so each one recomputes its linked
                                            // highlight.
                                            if (selectedOption != null) {
                                                pendingOptions = findLinkedOptions(optionValue);
                                                if (pendingOptions.size() > 0)
                                                    notifyDataSetChanged();
                                            }
                                            valueListener.onValueDeselected(option, options.get(index), position);
                                        }
                                    } else {
                                        pendingOptions = new ArrayList<>();
                                        notifyDataSetChanged();
                                        valueListener.onValueDeselected(null, null, position);
                                    }
                                }
                            }
                        }));
                    }
                }
            }
        } catch (Exception ex) {
            // An error while binding is printed, and the row is still returned, possibly only
            // partly bound.
            ex.printStackTrace();
        }
        // For date and text rows this is the newly inflated view, not the one passed in.
        return convertView;
    }

    /**
     * Checks only the first variant whose title equals the name, ignoring case. For variants "Red"
     * with 0 and then "red" with 5, the result is false.
     */
    private boolean hasAvailableVariant(String optionName) {
        for (ProductVariant variant : product.getVariants()) {
            if (variant.getVariantTitle().equalsIgnoreCase(optionName)) {
                if (variant.getAvailableQuantity() > 0) {
                    return true;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    final void selectValue(ViewHolder holder, int position, int index, List<OptionValue> options) {
        selectValue(holder, position, index, options, "");
    }

    /**
     * Index -1 means no pick. The grid highlight is updated first. The pick then goes to
     * optionSelectListener when it is set, else to valueListener on the last-branch platforms;
     * other platforms without optionSelectListener report nothing.
     */
    final void selectValue(ViewHolder holder, int position, int index, List<OptionValue> options, String selectedText) {
        if (index != -1) {
            ProductOption option = this.options.get(position);
            holder.recyclerView.updateItems(options, index, this.options.size());
            if (optionSelectListener != null) {
                optionSelectListener.onOptionSelected(option, options.get(index), position, selectedText);
            } else if (AppConstants.STORE_PLATFORM.equals("KartRocket") || AppConstants.STORE_PLATFORM.equals("Opencart")) {
                valueListener.onValueDeselected(option, options.get(index), position);
            }
        }
    }


    private boolean showColumns = false;
    private int spanCount = 4;

    /**
     * multiSelect is stored as showColumns. Rows already bound change only when they rebind.
     */
    public void setMultiSelect(boolean multiSelect, int spanCount) {
        this.showColumns = multiSelect;
        this.spanCount = spanCount;
    }

    public void setOptionSelectListener(OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }

    public void setOptionClickListener(ProductOptionAdapter.OptionClickListener optionClickListener) {
    }

    public void setValueListener(OptionValueListener valueListener) {
        this.valueListener = valueListener;
    }
}
