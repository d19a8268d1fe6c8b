package app.shop.widget.config;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.AddOnProvider;
import app.core.model.AppConstants;
import app.core.model.UserSession;

/**
 * The header widget of a page (add-on type 13): its title and, while a customer is signed in,
 * the customer's name. refresh() is called when the sign-in state may have changed.
 */
public class ConfigStore extends LinearLayout {

    private final TextView customerText;

    public ConfigStore(Activity activity, Context context, AddOnProvider widget, boolean isPreviewMode) {
        super(context);
        setOrientation(VERTICAL);
        TextView titleText = new TextView(context);
        titleText.setTypeface(AppConstants.TYPEFACE_BOLD);
        if (widget.isShowTitle() && widget.getTitle() != null) {
            titleText.setText(widget.getTitle().optString("name"));
        } else {
            titleText.setVisibility(View.GONE);
        }
        addView(titleText);
        customerText = new TextView(context);
        customerText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        addView(customerText);
        refresh();
    }

    public void refresh() {
        UserSession user = UserSession.getCurrentUser();
        if (user != null && user.name != null && user.name.length() > 0) {
            customerText.setText(user.name);
            customerText.setVisibility(View.VISIBLE);
        } else {
            customerText.setVisibility(View.GONE);
        }
    }
}
