/*
 * Lists the user's saved addresses. Depending on the source extra it was opened with, it lets the
 * user pick one for the current order, or edit and delete them. With native checkout on, the list
 * comes from the session user; otherwise it comes from the local DatabaseHelper store. It is
 * reloaded in onCreate, onResume and onPostResume. Selection, edit and delete events come through
 * AddressListView listeners. A confirmed delete branches on STORE_PLATFORM to one of two remote
 * delete calls or a local removal, and each path updates addresses and redraws the list.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.session.CustomerAddressApi;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.PopupDialogs;
import com.qualaro.widget.verticallist.address.AddressListView;

import java.util.List;

import org.json.JSONObject;

public class MyAddressActivity extends LocalizationActivity implements AppUtils.RetryCallback{
    /**
     * Every handler shares this list; positions from AddressListView index into it, so it must
     * match what was last passed to setAddresses.
     */
    private List<Address> addresses;

    /**
     * -1 means no row is chosen; in cart mode the done button warns, and in order-summary mode it
     * does nothing, until onSelect sets a row.
     */
    int selectedAddressPosition = -1;
    AddressListView addressListView;
    Button newAddressButton;
    Button doneButton;
    PopupDialogs popupDialog;
    DatabaseHelper addressStore;
    String source = "";
    /**
     * Set by the delete confirmation just before deleteSelectedAddress, and kept so that onRetry
     * repeats the same delete after the offline dialog.
     */
    int selectedIndex;
    /**
     * Passed to every setAddresses call; it is false only when the source is "myaccount".
     */
    Boolean showEditControls = true;

    /**
     * This reload runs before super.onPostResume, and onResume also reloads, so the list is
     * rebuilt twice on each resume and picks up changes made on the new-address screen.
     */
    @Override
    protected void onPostResume() {
        refreshAddresses();
        super.onPostResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String locale = LanguageManager.getCurrentLanguage();
        b(locale);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress);
        addressListView = (AddressListView) findViewById(R.id.address_list);
        newAddressButton = (Button) findViewById(R.id.new_address_button);
        doneButton = (Button) findViewById(R.id.done_button);
        AppUtils.setupToolbar(this);

        addressStore = new DatabaseHelper(this);
        // The source extra must be present: without it source is null and the equals check below
        // throws.
        source = getIntent().getStringExtra("source");
        newAddressButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        doneButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        if (source.equals("myaccount")) {
            showEditControls = false;
        }

        popupDialog = new PopupDialogs();
        findViewById(R.id.popup_view);

        refreshAddresses();

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent newaddress = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                    newaddress.putExtra("source", source);
                    newaddress.putExtra("userDetail","New User");
                    startActivity(newaddress);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The tint is best-effort: if the background is not a GradientDrawable or the colour fails
        // to parse, the button keeps its default look.
        GradientDrawable buttonBackground = null;
        try {
            buttonBackground = (GradientDrawable) doneButton.getBackground();
            buttonBackground.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {

        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // From the cart, the chosen address becomes the order's shipping address and
                    // the summary opens. From the order summary, it is set and
                    // address_changed=true is returned with RESULT_OK. Any other source just
                    // finishes.
                    if (source.equals("cart")) {
                        if (selectedAddressPosition != -1) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(addresses.get(selectedAddressPosition));
                            Intent ordersummary = new Intent(MyAddressActivity.this, OrderSummaryActivity.class);

                            startActivity(ordersummary);
                        } else {
                            showPopup(getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.choose_address_text));
                        }
                    } else if (source.equals("order_summary")) {
                        if (selectedAddressPosition != -1) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(addresses.get(selectedAddressPosition));
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("address_changed", true);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    } else {
                        finish();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Selection is tracked only in the two checkout modes; elsewhere selectedAddressPosition
        // stays -1.
        if (source.equals("cart") || source.equals("order_summary")) {
            addressListView.setOnAddressSelectedListener(new AddressListView.AddressListener() {
                @Override
                public void onSelect(int index) {
                    selectedAddressPosition = index;
                }

                @Override
                public void onDelete(int index) {

                }

                @Override
                public void onEdit(int index) {

                }
            });
        }

        addressListView.setOnEditButtonClickedListener(new AddressListView.AddressListener() {
            @Override
            public void onEdit(int position) {

                // The address to edit is handed over through the static
                // NewAddressActivity.savedAddress field rather than the intent, and no source
                // extra is sent.
                NewAddressActivity.savedAddress = addresses.get(position);
                Intent addressIntent = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                startActivity(addressIntent);

            }

            @Override
            public void onDelete(int index) {
             }

            @Override
            public void onSelect(int index) {

            }
        });

        addressListView.setOnDeleteButtonClickedListener(new AddressListView.AddressListener() {
            @Override
            public void onDelete(int position) {
                // A new dialog is made for each delete; the position is copied into selectedIndex
                // only on confirm, so cancelling keeps the earlier value.
                PopupDialogs confirmDialog = new PopupDialogs();
                confirmDialog.showConfirmPopup(MyAddressActivity.this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.want_to_removeaddress_message));
                confirmDialog.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onConfirm() {
                        selectedIndex = position;
                        deleteSelectedAddress();
                    }

                    @Override
                    public void onCancel() {

                    }
                });


            }

            @Override
            public void onEdit(int index) {

            }

            @Override
            public void onSelect(int index) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("My Addresses", this);
        refreshAddresses();
    }

    private void refreshAddresses() {
        if (FeatureFlags.nativeCheckoutEnabled) {
            // addresses refers to the session user's own list, so the removals in the delete
            // handlers change that list as well.
            addresses = UserSession.getCurrentUser().addressList;
            // A null or empty list is never passed to the view, so the rows it showed before stay
            // on screen.
            if (addresses != null && addresses.size() > 0) {
                addressListView.setAddresses(addresses, showEditControls);
            }
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                showShopifyAddresses();

            }
        } else {
            loadAddressesFromStore();
        }
    }

    private void showShopifyAddresses() {
        if (addresses != null && addresses.size() > 0) {
            addressListView.setAddresses(addresses, showEditControls);

        }
    }

    /**
     * The local mode reads through CartRepository with an empty first argument and always hands
     * the result to the view, even when it is empty.
     */
    private void loadAddressesFromStore() {
        addresses = CartRepository.loadAddresses("", addressStore);
        addressListView.setAddresses(addresses, showEditControls);

    }

    /**
     * Every branch needs a connection, the local one included; offline, the retry dialog calls
     * back into onRetry, which tries again with the same selectedIndex.
     */
    public void deleteSelectedAddress() {
        if (AppUtils.hasNetworkConnection(this)) {
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                deleteShopifyAddress(selectedIndex);
            } else if (AppConstants.STORE_PLATFORM.equals("StoreHippo")) {
                deleteRemoteAddress(selectedIndex);
            } else {
                // The local branch removes the entry from the store first, then from the in-memory
                // list, and redraws at once.
                CartRepository.removeAddress(addresses.get(selectedIndex).getAddressID(), addressStore);
                addresses.remove(selectedIndex);
                addressListView.setAddresses(addresses, showEditControls);
            }
        } else {
            AppUtils.showNoInternetDialog(MyAddressActivity.this, MyAddressActivity.this, "");
        }
    }

    private void deleteShopifyAddress(final int position) {
        try {
            final String addressId = addresses.get(position).getAddressID();
            // onSuccess casts the result to String for onDeleted. Both outcomes post to the main
            // looper before touching views, whatever thread the reply arrives on.
            CustomerAddressApi.deleteAddress(addressId, new ApiCallback() {
                @Override
                public void onSuccess(Object res) {
                    onDeleted((String) res);
                }

                @Override
                public void onError(String err) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(getResources().getString(R.string.popup_title_oops), getResources().getString(R.string.delete_address_error_message));
                        }
                    });
                }

                public void onDeleted(String response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The default check must happen before removal, while position still
                            // refers to the deleted address. A null defaultAddress means the
                            // deleted address was not the default.
                            boolean isDefaultAddress = false;
                            if (UserSession.getCurrentUser().defaultAddress != null && addressId.equalsIgnoreCase(UserSession.getCurrentUser().defaultAddress.getAddressID())) {
                                isDefaultAddress = true;
                            }
                            showPopup(getResources().getString(R.string.popup_title_message), getResources().getString(R.string.address_deleted_message));
                            addresses.remove(position);
                            addressListView.setAddresses(addresses, showEditControls);
                            if (isDefaultAddress) {
                                // If the deleted address was the default, the first remaining
                                // address becomes the default, or null when no addresses remain.
                                if (addresses.size() > 0) {
                                    UserSession.getCurrentUser().defaultAddress = addresses.get(0);
                                } else {
                                    UserSession.getCurrentUser().defaultAddress = null;
                                }
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteRemoteAddress(final int position) {

        // The body carries appid and the address id at position; a failure while building it is
        // only logged, and the request is still sent with whatever was put.
        final JSONObject postData = new JSONObject();
        try {
            postData.put("appid", AppConstants.APP_ID);
            postData.put("address_id", addresses.get(position).getAddressID());
            Log.e("request", "body" + postData.toString());


        } catch (Exception ux) {
            ux.printStackTrace();
        }
        String url = AppConstants.BASE_API_URL + "/v1/deleteAddress";
        ApiClient.post(url, postData, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Here the default changes only when index 0 is deleted, and it moves to the
                    // new first entry. E.g. deleting index 0 of [A, B, C] makes B the default,
                    // while deleting index 1 leaves the default as it was.
                    addresses.remove(position);
                    if (position == 0) {
                        if (addresses.size() > 0) {
                            UserSession.getCurrentUser().defaultAddress = addresses.get(position);
                        } else {
                            UserSession.getCurrentUser().defaultAddress = null;
                        }
                    }
                    addressListView.setAddresses(addresses, showEditControls);
                    showPopup(getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_deleted_success_message));


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onError(String err) {
                // A failed delete shows its own dialog, and confirming that dialog closes this
                // screen.
                PopupDialogs errorDialog = new PopupDialogs();
                errorDialog.showBasicPopup(MyAddressActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_error_message));
                errorDialog.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

    }

    /**
     * Reuses the single popupDialog and sets no-op callbacks, so dismissing a message has no
     * further effect.
     */
    void showPopup(String title, String message) {

        popupDialog.showBasicPopup(this, title, message);
        popupDialog.setCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {


            }
        });

    }

    // implementing retry method
    @Override
    public void onRetry(String txt) {
        // Repeats the last delete, so it relies on selectedIndex still pointing at the same
        // address in the list.
        deleteSelectedAddress();

    }
}
