/*
 * DialogFragment that lists countries with their dialling codes and narrows the list as the user
 * types. Countries are copied in by setCountries, and onCreateView builds a search box over a
 * ListView and fills it once with an empty query. Each text change runs filter, which rebuilds the
 * shown list and the adapter rows in the same order, so a tapped row's position indexes straight
 * into shown. setCountries must be called before the view is created, because nothing refills the
 * list when it changes later.
 */
package core.picker.country;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualaro.phulkari.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country list with a search box; a row shows the name and dialling code. Picking a row calls the
 * listener, which dismisses the dialog. There are no flag images, so the flag id is -1.
 */
public class CountryPickerDialog extends DialogFragment {

    public interface CountryPickerListener {
        void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
    }

    private static final String ARG_TITLE = "title";

    /**
     * Every country the picker can offer; filter reads it and never changes it.
     */
    private final List<CountryDialCode> countries = new ArrayList<>();
    /**
     * Countries currently listed, index for index with the adapter's row strings.
     */
    private final List<CountryDialCode> shown = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog dialog = new CountryPickerDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCountries(List<CountryDialCode> countries) {
        this.countries.clear();
        // Copies the elements, so later changes to the caller's list do not reach the picker.
        this.countries.addAll(countries);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title comes from the arguments set in newInstance and is applied only when the
        // fragment is shown as a dialog.
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.widget_row_padding);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        EditText search = new EditText(getActivity());
        search.setHint(R.string.country_picker_search_hint);
        search.setSingleLine(true);
        layout.addView(search);
        ListView list = new ListView(getActivity());
        layout.addView(list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // An empty query matches every country, because any string contains the empty string.
        filter("", adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString(), adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Valid only because filter keeps shown and the adapter rows in the same order.
            CountryDialCode country = shown.get(position);
            // With no listener set, a tap does nothing and the dialog stays open.
            if (listener != null) {
                listener.onSelectCountry(country.getName(), country.getCode(), country.getPhoneCode(), -1);
            }
        });
        return layout;
    }

    private void filter(String query, ArrayAdapter<String> adapter) {
        // Trimmed and lower-cased, so " Ind " looks for "ind" and matches "India" and "Indonesia".
        String needle = query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        adapter.clear();
        for (CountryDialCode country : countries) {
            // A query can match either the name or the dialling code: "44" matches "+44", and
            // "+44" matches it too.
            if (country.getName().toLowerCase(Locale.getDefault()).contains(needle)
                    || country.getPhoneCode().contains(needle)) {
                shown.add(country);
                adapter.add(country.getName() + " (" + country.getPhoneCode() + ")");
            }
        }
        // Both lists are cleared and refilled together, so a query with no match leaves an empty
        // list.
        adapter.notifyDataSetChanged();
    }
}
