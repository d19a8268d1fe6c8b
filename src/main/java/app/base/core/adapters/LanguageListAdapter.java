package app.base.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.model.Language;

import com.qualaro.phulkari.R;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

/**
 * The store's languages, in the order of LanguageManager.LanguageConfig.languages (the caller
 * indexes that list by position), with a tick on the current one.
 */
public class LanguageListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public LanguageListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return LanguageManager.LanguageConfig.languages.size();
    }

    @Override
    public Object getItem(int position) {
        return LanguageManager.LanguageConfig.languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_language, parent, false);
        }
        Language language = LanguageManager.LanguageConfig.languages.get(position);
        ((FontTextView) view.findViewById(R.id.language_title)).setText(language.getTitle());
        // The current language collapses every Chinese variant to "zh", so codes are compared
        // the same way.
        String code = language.getLanguageCode().contains("zh") ? "zh" : language.getLanguageCode();
        boolean current = code.equals(LanguageManager.getCurrentLanguage());
        view.findViewById(R.id.language_selected).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
