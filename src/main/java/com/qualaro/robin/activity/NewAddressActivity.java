/*
 * Collects a shipping address from a form, checks it against per-field rules read from a store
 * page config, and saves it by one of three paths chosen by the store platform setting. onCreate
 * wires the views, applies the config and starts an asynchronous country list load. When the
 * static savedAddress is set, onCreate also prefills the form so that saving becomes an update
 * instead of a create. Picking a country fills the provinces list, which turns the state field
 * into either a picker or free text. submit reads the fields into the shared address object,
 * validates them in a fixed order and hands off to the remote create or update calls, a JSON post,
 * or a local database save; each success popup then opens the order summary when launched from the
 * cart, or closes the screen.
 */
package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.core.model.AppConstants;
import app.core.model.Address;
import app.core.model.Country;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.live.ui.StateAdapter;
import app.session.CustomerAddressApi;
import app.session.CustomerAuth;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;
import core.picker.country.CountryDialCode;
import core.picker.country.CountryPickerDialog;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.CustomInputEditText;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialog opened in submit can call back into onRetry
 * and run the save again.
 */
public class NewAddressActivity extends LocalizationActivity implements AppUtils.RetryCallback {

    /**
     * Launch origin from the "source" extra; the value "cart" makes each success popup put the
     * address on the current order and open the order summary instead of closing this screen.
     */
    String source = "";

    // Pickers
    public static Dialog stateDialog;

    // Views
    public static TextInputEditText stateEdit;
    /**
     * Form fields read by submit; a field hidden by mode 1 is still read and contributes whatever
     * text it holds.
     */
    TextInputEditText firstNameEdit, lastNameEdit, addressEdit, address2Edit, cityEdit, countryEdit;
    CustomInputEditText zipcodeEdit, phoneEdit;
    FontTextView countryText;
    ImageView stateArrow, countryArrow, countryFlag;
    Button saveButton;
    /**
     * Blocking dialog shown while a remote save is in flight; see showProgress.
     */
    AlertDialog progressDialog;
    PopupWindow popupWindow;

    /**
     * Shared target that submit fills from the form; in edit mode it is the savedAddress instance
     * itself, otherwise a fresh Address.
     */
    Address address;
    /**
     * When non-null the screen edits this address: onCreate prefills from it, its country is
     * chosen by name, selectCountry restores its state, and both save paths call their update
     * requests instead of create or put.
     */
    public static Address savedAddress;

    DatabaseHelper addressHelper;
    /**
     * From the "guestcheckout" extra; when true, creating a new remote address also pushes the
     * entered first and last name to the customer record.
     */
    Boolean guestCheckout = false;

    /**
     * Upper-cased SIM country code, read only for a new address; used as the third choice when
     * picking the initial country.
     */
    String simCountry = "";
    /**
     * Filled asynchronously by loadCountryCodes; the country pickers open only once it is
     * non-empty.
     */
    List<Country> countries = new ArrayList<>();
    /**
     * Provinces of the selected country, replaced on each selectCountry; empty means the state is
     * typed freely.
     */
    List<Country.Province> provinces = new ArrayList<>();

    // Field modes: 1 = hidden, 2 = optional, 3 = required
    private int address2Mode = 2;
    private int phoneMode = 3;
    private int stateMode = 3;
    private int cityMode = 3;
    private int zipcodeMode = 3;

    /**
     * -1 means no exact length is set: the max length stays 20 and, in required mode, only an
     * empty entry is rejected. Any other value is both the max length and the exact length submit
     * demands.
     */
    private int zipcodeDigits = -1;
    /**
     * Same meaning as zipcodeDigits, for the phone field.
     */
    private int phoneDigits = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);

        // Text fields
        firstNameEdit = (TextInputEditText) findViewById(R.id.first_name_edittext);
        lastNameEdit = (TextInputEditText) findViewById(R.id.last_name_edittext);
        addressEdit = (TextInputEditText) findViewById(R.id.address_edittext);
        address2Edit = (TextInputEditText) findViewById(R.id.address1_edittext);
        cityEdit = (TextInputEditText) findViewById(R.id.city_edittext);
        stateEdit = (TextInputEditText) findViewById(R.id.state_edittext);
        countryEdit = (TextInputEditText) findViewById(R.id.country_edittext);
        zipcodeEdit = (CustomInputEditText) findViewById(R.id.postal_code_edittext);
        phoneEdit = (CustomInputEditText) findViewById(R.id.phone_edittext);

        // TextViews
        countryText = (FontTextView) findViewById(R.id.country_textview);

        // Images
        stateArrow = (ImageView) findViewById(R.id.state_arrow_imageview);
        countryArrow = (ImageView) findViewById(R.id.country_arrow_imageview);
        countryFlag = (ImageView) findViewById(R.id.country_flag_imageview);

        // Containers
        RelativeLayout countryContainer = (RelativeLayout) findViewById(R.id.country_container_layout);

        // Buttons
        saveButton = (Button) findViewById(R.id.save_button);

        // Progress popup
        LayoutInflater inflater = LayoutInflater.from(this);
        final View progressWheel = inflater.inflate(R.layout.template_progress_wheel, null);
        View popupView = findViewById(R.id.popup_view);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.template_progress_popup, null, false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The progress popup is as wide as the screen minus 125 pixels, e.g. 955 on a
        // 1080-pixel-wide display, with wrapped height.
        popupWindow = new PopupWindow(popupView, width-125 , ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(() -> popupWindow.dismiss());

        // Default cap of 20 characters; loadAddressConfig narrows it when a digit count is
        // configured.
        phoneEdit.setMaxLength(20);
        zipcodeEdit.setMaxLength(20);

        // Runs before the intent is read, so the text-zipcode flag it may set is already in place
        // for the input type check just below.
        loadAddressConfig();

        // Fonts
        saveButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        firstNameEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        lastNameEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        addressEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        address2Edit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        cityEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        stateEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        countryEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        zipcodeEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        phoneEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        addressHelper = new DatabaseHelper(this);
        if (FeatureFlags.textZipcodeEnabled) {
            zipcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        guestCheckout = intent.getBooleanExtra("guestcheckout", false);


        // A missing extra becomes empty so the later source.equals("cart") checks cannot hit null.
        if (source == null) { source = ""; }
        // Starts the network load now; its callback later reads savedAddress and simCountry to
        // choose the initial country.
        loadCountryCodes();

        // Edit mode copies each stored field into the form; the country text is set again by
        // selectCountry once the list loads and a name matches, ignoring case.
        if (savedAddress != null) {
            address = savedAddress;
            firstNameEdit.setText(address.getFirstName());
            lastNameEdit.setText(address.getLastName());
            phoneEdit.setText(address.getPhone());
            addressEdit.setText(address.getAddress1());
            address2Edit.setText(address.getAddress2());
            cityEdit.setText(address.getCity());
            stateEdit.setText(address.getState());
            countryText.setText(address.getCountry());
            zipcodeEdit.setText(address.getZipcode().toString());
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // Upper-cased so it compares with the country codes, e.g. "in" becomes "IN"; an empty
            // value makes loadCountryCodes skip this choice.
            simCountry = telephonyManager.getSimCountryIso().toUpperCase();
            address = new Address();
            // A signed-in user seeds the name fields, and the phone only when a non-empty one is
            // stored.
            if (UserSession.getCurrentUser() != null) {
                firstNameEdit.setText(UserSession.getCurrentUser().firstName);
                lastNameEdit.setText(UserSession.getCurrentUser().lastName);
                if (UserSession.getCurrentUser().phoneNumber.length() > 0) {
                    phoneEdit.setText(UserSession.getCurrentUser().phoneNumber);
                }
            }
        }

        // Helpers
        addressHelper = new DatabaseHelper(this);

        // Listeners
        saveButton.setOnClickListener(view -> {
            // Every save goes through submit, which checks connectivity before reading any field.
            submit();
        });

        // Country picking opens only after the country list has loaded; taps before that are
        // ignored.
        countryContainer.setOnClickListener(view -> {
            if (countries.size() > 0) {
                showCountryPicker();
            }
        });
        countryContainer.setOnClickListener(view -> {
            if (countries.size() > 0) {
                showCountryPicker();
            }
        });
        countryEdit.setOnClickListener(view -> {
            if (countries.size() > 0) {
                showCountryPicker();
            }
        });

        // The state field opens a picker only when the chosen country has provinces; otherwise it
        // stays a plain text field.
        stateEdit.setOnClickListener(view -> {
            if (provinces.size() > 0) {
                showStatePicker();
            }
        });

        // Also opens the picker when the field gains focus, so reaching it by keyboard navigation
        // shows the list too.
        stateEdit.setOnFocusChangeListener((view, b) -> {
            if (b && provinces.size() > 0) {
                showStatePicker();
            }
        });

        AppUtils.setLightStatusBar(this);

        // Tints the save button's background with the configured color; a background that is not a
        // GradientDrawable, or an unparsable color, is caught and the layout's color stays.
        try {
            ((GradientDrawable)saveButton.getBackground()).setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the edit-mode address so a later launch of this screen starts with an empty form
        // unless it is set again.
        savedAddress = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("New Address", this);
    }


    /* Operations */

    private void loadAddressConfig() {
        try {
            // Without an "address_page" entry the field modes keep their defaults (address2
            // optional, the rest required) and no field is hidden.
            if (AppConstants.DEFAULT_PAGES_JSON.has("address_page")) {
                // Each getString, getInt or getBoolean throws when its key is missing; the outer
                // catch then skips the rest, so later keys keep their defaults and
                // applyFieldVisibility is not reached.
                JSONObject addressConfig = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("address_page")
                        .getJSONObject("config");
                address2Mode = parseVisibility(addressConfig.getString("address2"));
                parseVisibility(addressConfig.getString("last_name"));
                phoneMode = parseVisibility(addressConfig.getString("phone_number"));
                stateMode = parseVisibility(addressConfig.getString("state"));
                cityMode = parseVisibility(addressConfig.getString("city"));
                zipcodeMode = parseVisibility(addressConfig.getString("zipcode"));
                zipcodeDigits = addressConfig.getInt("pincode_digit_count");
                phoneDigits = addressConfig.getInt("phone_digit_count");
                // Stored globally; onCreate checks it right after this method returns to choose
                // the zipcode input type.
                FeatureFlags.textZipcodeEnabled = addressConfig.getBoolean("text_zipcode_enabled");
                if (zipcodeDigits != -1) {
                    zipcodeEdit.setMaxLength(zipcodeDigits);
                } else {
                    zipcodeEdit.setMaxLength(20);
                }
                if (phoneDigits != -1) {
                    phoneEdit.setMaxLength(phoneDigits);
                } else {
                    phoneEdit.setMaxLength(20);
                }
                // Hiding runs only after every mode has been parsed.
                applyFieldVisibility();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a config word to a field mode. The match is case sensitive, so "Required" or any
     * unknown word falls back to 2, optional, as does null.
     */
    private int parseVisibility(String value) {
        if (value == null) { return 2; }
        try {
            if (value.equals("hidden")) { return 1; }
            if (value.equals("optional")) { return 2; }
            if(value.equals("required")) { return 3; }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Only mode 1 changes anything: the field is set to GONE, which also removes its space from
     * the layout. Nothing here makes a field visible again.
     */
    private void applyFieldVisibility() {
        try {
            if (address2Mode == 1) {
                address2Edit.setVisibility(View.GONE);
            }
            if (cityMode == 1) {
                cityEdit.setVisibility(View.GONE);
            }
            if (stateMode == 1) {
                stateEdit.setVisibility(View.GONE);
            }
            if (phoneMode == 1) {
                phoneEdit.setVisibility(View.GONE);
            }
            if (zipcodeMode == 1) {
                zipcodeEdit.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every field into address, then walks the checks in order and shows only the first
     * failing message; only input that passes all of them reaches the platform branch.
     */
    private void submit() {
        // Offline, no field is read; the no-internet dialog can call onRetry, which runs this
        // method again.
        if (AppUtils.hasNetworkConnection(this)) {

            // Collect input
            address.setFirstName(firstNameEdit.getText().toString());
            address.setLastName(lastNameEdit.getText().toString());
            // Phone rule in the checks below, when phone is required: with phoneDigits at -1 only
            // an empty number fails, otherwise the length must match exactly, e.g. phoneDigits 10
            // rejects "98765".
            address.setPhone(phoneEdit.getText().toString());
            // The email comes from the signed-in user, not from the form, and is the first thing
            // validated.
            address.setEmail(UserSession.getCurrentUser().email);
            address.setCountry(countryText.getText().toString());
            address.setAddress1(addressEdit.getText().toString());
            address.setAddress2(address2Edit.getText().toString());
            address.setCity(cityEdit.getText().toString());
            address.setState(stateEdit.getText().toString());
            // The raw text stays in zip so the zipcode check below sees a real empty string, while
            // the address stores "0" for an empty entry. With zipcodeDigits 6 and required mode,
            // "1234" fails.
            String zip = zipcodeEdit.getText().toString();
            if (zip.equals("")) {
                address.setZipcode("0");
            } else{
                address.setZipcode(zipcodeEdit.getText().toString());
            }

            // Validate input
            if (!AppUtils.isValidEmail(address.getEmail())) {
                // Invalid Email
                showError(getResources().getString(R.string.invalid_mail_message));
            } else if (address.getAddress1().length() == 0) {
                // Address field is empty
                showError(getResources().getString(R.string.enter_address_message));
            } else if (address.getAddress2().length() == 0 && address2Mode == 3) {
                // Address field is empty
                showError(getResources().getString(R.string.enter_address_message));
            } else if (address.getCity().length() == 0 && cityMode == 3) {
                // City field is empty
                showError(getResources().getString(R.string.enter_city_message));
            } else if (phoneMode == 3 && address.getPhone().length() == 0 && phoneDigits == -1) {
                // Phone field is empty
                showError(getResources().getString(R.string.enter_phone_message));
            } else if ((phoneMode == 3 && address.getPhone().length() != phoneDigits) && phoneDigits != -1) {
                // Phone field does not meet set requirement
                showError(getResources().getString(R.string.enter_phone_message));
            } else if (stateMode == 3 && address.getState().length() == 0) {
                // State field is empty
                showError(getResources().getString(R.string.enter_state_message));
            } else if (address.getCountry().length() == 0) {
                // Country field is empty
                showError(getResources().getString(R.string.enter_country_message));
            }else if (address.getEmail().length() == 0) {
                // Email is empty
                showError(getResources().getString(R.string.enter_email_message));
            } else if (zipcodeMode == 3 && ((zip.length() != zipcodeDigits && zipcodeDigits != -1) || (zipcodeDigits == -1 && zip.length() == 0))) {
                // Zipcode is empty or does not meet set requirement
                showError(getResources().getString(R.string.enter_zipcode_message));
            } else {
                // The platform setting picks the save path: the first named platform uses the
                // remote customer address calls, the second posts JSON to the app API, and any
                // other value saves only to the local database.
                if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    saveAddress();
                } else if (AppConstants.STORE_PLATFORM.equals("StoreHippo")) {
                    sendStoreHippoRequest();
                } else {
                    finishWithSuccess();
                }
            }

        } else {
            // Passes this activity as the RetryCallback so a retry re-enters submit.
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    /**
     * Local-only save: the success popup appears only when CartRepository reports success; on
     * failure nothing is shown and the screen stays open.
     */
    private void finishWithSuccess() {

        boolean success = CartRepository.saveAddress(address, addressHelper);
        if (success) {
            PopupDialogs dialog = new PopupDialogs();
            dialog.show(this, getResources().getString(R.string.popup_title_success),
                    getResources().getString(R.string.shipping_address_update_success_message));
            dialog.setCallback(new PopupDialogs.PopupCallback() {
                @Override
                public void onConfirm() {
                    // From the cart the address becomes the current order's shipping address and
                    // the order summary opens on top of this screen, which is not finished.
                    if (source.equals("cart")) {
                        FeatureFlags.getCurrentOrder().setShippingAddress(address);
                        Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }

                @Override
                public void onCancel() {
                    return;
                }
            });
        }

    }

    /**
     * Remote save for the first named platform. A null savedAddress creates a new customer
     * address, otherwise the existing one is updated. The progress dialog shown first is dismissed
     * in each callback.
     */
    private void saveAddress() {
        showProgress();
        if (savedAddress == null) {
            // Create new address
            if (guestCheckout) {
                // Runs alongside createAddress and its result is only logged, so a failure here
                // does not stop the address save.
                CustomerAuth.updateName(address.getFirstName(), address.getLastName(), new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean updated) {
                        Log.e("Update Customer Info", "success");
                    }

                    @Override
                    public void onError(String errorCode) {
                        Log.e("Update Customer Info", "failure");
                    }
                });
            }
            CustomerAddressApi.createAddress(address, new ApiCallback<Address>() {
                @Override
                public void onSuccess(Address savedAddress) {
                    // Creates the session user if none exists, before its default and list are
                    // touched.
                    if (UserSession.getCurrentUser() == null) {
                        UserSession.initCurrentUser();
                    }
                    // The first saved address becomes the default; later ones are only appended.
                    if (UserSession.getCurrentUser().defaultAddress == null) {
                        UserSession.getCurrentUser().defaultAddress = savedAddress;
                    }
                    UserSession.getCurrentUser().addressList.add(savedAddress);
                    // Session changes are made directly in the callback, but dialog work is posted
                    // to the main looper so the progress dismissal and popup run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            showUpdateSuccess(savedAddress);
                        }
                    });
                }

                @Override
                public void onError(String errorCode) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            // The error code "generic" shows the localized create-address message;
                            // any other code is shown to the user as it is.
                            String message = errorCode.equals("generic")
                                    ? getResources().getString(R.string.generic_create_address_error_message)
                                    : errorCode;
                            showError(message);
                        }
                    });
                }
            });
        } else {
            // Update existing address
            CustomerAddressApi.updateAddress(address, new ApiCallback<Address>() {
                @Override
                public void onSuccess(Address updatedAddress) {
                    // Update user session
                    if (UserSession.getCurrentUser().defaultAddress != null) {
                        // The session update runs only when a default address exists; the default
                        // is replaced when its ID matches the updated one.
                        if (UserSession.getCurrentUser().defaultAddress.getAddressID().equals(updatedAddress.getAddressID())) {
                            UserSession.getCurrentUser().defaultAddress = updatedAddress;
                        }
                        // Index tracked by hand so the matching list entry can be swapped in
                        // place, keeping the list order.
                        int i = 0;
                        for (Address addr : UserSession.getCurrentUser().addressList) {
                            if (addr.getAddressID().equals(updatedAddress.getAddressID())) {
                                // Removing and inserting at the same index replaces the entry; the
                                // break right after leaves the loop before the modified list is
                                // iterated again, which would throw
                                // ConcurrentModificationException.
                                UserSession.getCurrentUser().addressList.remove(i);
                                UserSession.getCurrentUser().addressList.add(i, updatedAddress);
                                break;
                            }
                            i++;
                        }
                    }
                    // Show message to user
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            showAddressUpdated(updatedAddress);
                        }
                    });
                }

                @Override
                public void onError(String errorCode) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            String message = errorCode.equals("generic")
                                    ? getResources().getString(R.string.generic_create_address_error_message)
                                    : errorCode;
                            showError(message);
                        }
                    });
                }
            });
        }
    }

    // CALLBACKS

    @Override
    public void onRetry(String retry) {
        // Called from the no-internet dialog; runs the whole read, validate and save sequence
        // again.
        submit();
    }


    /* State selection */

    private void showStatePicker() {

        // A new dialog is built on each open and kept in the static field so the listeners below
        // can dismiss it.
        stateDialog = new Dialog(this);
        stateDialog.setContentView(R.layout.dialog_state_picker);
        stateDialog.setTitle(getResources().getString(R.string.state_hint));
        ListView stateList = (ListView) stateDialog.findViewById(R.id.state_listview);
        StateAdapter sProvinceAdapter = new StateAdapter(this, provinces);
        stateList.setAdapter(sProvinceAdapter);
        sProvinceAdapter.setProvinces(provinces);
        sProvinceAdapter.notifyDataSetChanged();
        stateDialog.show();
        // Selection events from keyboard or trackball also fill the state and close the dialog;
        // when nothing is selected it just closes.
        stateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                stateEdit.setText(provinces.get(position).getStateName());
                stateDialog.dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                stateDialog.dismiss();
            }
        });
        // A tap copies the chosen province's name into the state field; pos indexes the same
        // provinces list given to the adapter.
        stateList.setOnItemClickListener((adapterView, view, pos, l) -> {
            stateEdit.setText(provinces.get(pos).getStateName());
            stateDialog.dismiss();
        });
    }

    /**
     * Fetches the store's country list for this app ID and then picks the initial country; on
     * error the list stays empty and the country pickers never open.
     */
    private void loadCountryCodes() {
        ApiClient.get(AppConstants.BASE_API_URL + "/v1/getCountryCode?appid=" + AppConstants.APP_ID, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The parsed list replaces the old one; the pickers and selectCountry search this
                // list.
                countries = StoreConfigParser.parseCountries(jsonObject);
                // Initial country, first applicable wins: the edit-mode address's country by name,
                // the forced default, the SIM country, the configured default, then the first
                // country in the list.
                if (countries.size() > 0) {
                    if (savedAddress != null) {
                        selectCountryByName(savedAddress.getCountry());
                    } else if (AppConstants.FORCE_DEFAULT_COUNTRY) {
                        selectCountryCode(AppConstants.DEFAULT_COUNTRY);
                    } else if (simCountry.length() > 0) {
                        selectCountryCode(simCountry);
                    } else if (AppConstants.DEFAULT_COUNTRY.length() > 0) {
                        selectCountryCode(AppConstants.DEFAULT_COUNTRY);
                    } else {
                        selectCountryCode(countries.get(0).getCode());
                    }
                } else {
                    // Without countries the picker arrow is hidden, since taps on the country
                    // fields then do nothing.
                    countryArrow.setVisibility(View.GONE);
                }
            }
            @Override
            public void onError(String errorCode) {
            }
        });
    }

    /**
     * Case-insensitive name match, e.g. "india" finds "India", stopping at the first hit. No match
     * leaves the prefilled country text and the provinces list as they were.
     */
    private void selectCountryByName(String name) {
        for (Country country : countries) {
            if (country.getName().equalsIgnoreCase(name)) {
                selectCountryCode(country.getCode());
                break;
            }
        }
    }

    private void selectCountryCode(String code) {
        // -1 as flagId tells selectCountry to look the flag up by resource name instead of using a
        // picker-supplied drawable.
        selectCountry(code, -1);
    }

    /**
     * Builds the JSON body for the second platform. First and last name are joined with one space
     * into full_name, e.g. "Ann" and "Lee" give "Ann Lee", and zip holds "0" when the field was
     * left empty.
     */
    private void sendStoreHippoRequest() {

        JSONObject body = new JSONObject();

        try {
            body.put("appid", AppConstants.APP_ID);
            JSONObject addrJson = new JSONObject();
            addrJson.put("user_id", UserSession.getCurrentUser().id);
            addrJson.put("phone", address.getPhone());
            addrJson.put("address2", address.getAddress2());
            addrJson.put("full_name", address.getFirstName() + " " + address.getLastName());
            addrJson.put("address1", address.getAddress1());
            addrJson.put("city", address.getCity());
            addrJson.put("country", address.getCountry());
            addrJson.put("zip", address.getZipcode());
            addrJson.put("address_id", address.getAddressID());
            addrJson.put("state", address.getState());
            body.put("address", addrJson);
            Log.e("request", "body" + body.toString());
        } catch (JSONException e) {
            // A JSON failure is only printed; the request still goes out with whatever keys were
            // put before it.
            e.printStackTrace();
        }

        // Edit mode posts to the update endpoint; otherwise the address is added through the put
        // endpoint.
        if (savedAddress != null) {
            updateAddressRequest(body);
        } else {
            putAddressRequest(body);
        }

    }

    /**
     * Update post for the second platform, sent without a progress dialog. On success the local
     * address is shown as saved; on error a popup offers to close the screen.
     */
    private void updateAddressRequest(JSONObject body) {

        ApiClient.post(AppConstants.BASE_API_URL + "/v1/updateAddress", body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    showAddressUpdated(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            @Override
            public void onError(String errorCode) {
                // Confirm closes the screen; cancel keeps the form so the user can try again.
                PopupDialogs dialog = new PopupDialogs();
                dialog.show(NewAddressActivity.this, getResources().getString(R.string.title_message_text),
                        getResources().getString(R.string.address_error_message));
                dialog.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        return;
                    }
                });


            }
        });

    }

    /**
     * Add post for the second platform, wrapped in the progress dialog. On success the local
     * address object, not a server copy, is appended to the session list and becomes the default
     * if there is none.
     */
    private void putAddressRequest(JSONObject body) {
        showProgress();
        ApiClient.post(AppConstants.BASE_API_URL + "/putAddress", body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissProgress();
                try {
                    UserSession.getCurrentUser().addressList.add(address);
                    if (UserSession.getCurrentUser().defaultAddress == null) {
                        UserSession.getCurrentUser().defaultAddress = address;
                    }
                    showAddressUpdated(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String errorCode) {
                dismissProgress();
                PopupDialogs dialog = new PopupDialogs();
                dialog.show(NewAddressActivity.this, getResources().getString(R.string.title_message_text),
                        getResources().getString(R.string.address_error_message));
                dialog.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        return;
                    }
                });
            }
        });

    }


    /* Country selection */

    public void showCountryPicker() {
        // Builds a picker from the loaded countries; the chosen code and its flag resource go
        // straight to selectCountry, so no name lookup is needed.
        try {
            CountryPickerDialog picker = CountryPickerDialog.newInstance("Select Country");
            picker.setCountries(toPickerItems(countries));
            picker.setListener((name, code, dialCode, flagDrawableResID) -> {
                selectCountry(code, flagDrawableResID);
                picker.dismiss();
            });
            picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps store countries to picker entries by code; a code for which fromCode returns null is
     * logged and skipped, so the picker can list fewer countries than the store returned.
     */
    private List<CountryDialCode> toPickerItems(List<Country> countries) {
        List<CountryDialCode> data = new ArrayList<>();
        try {
            for (Country country : countries) {
                try {
                    CountryDialCode pickerCountry = CountryDialCode.fromCode(country.getCode());
                    if (pickerCountry != null) {
                        data.add(pickerCountry);
                    } else {
                        Log.d("null country", country.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Applies a country by code: sets the shown name, the flag and the provinces that control the
     * state field. An unknown code returns before anything changes.
     */
    private void selectCountry(String code, int flagId) {
        Country selectedCountry = null;
        try {
            // The loop has no break, so with duplicate codes the last match is used.
            for (int pos = 0; pos < countries.size(); pos++) {
                if (code.equals(countries.get(pos).getCode())) {
                    selectedCountry = countries.get(pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (selectedCountry == null) { return; }
        countryText.setText(selectedCountry.getName());
        try {
            // A picker-supplied flag ID is shown directly; Context.getDrawable needs API 21, so
            // older devices go through Resources.
            if (flagId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    countryFlag.setImageDrawable(getDrawable(flagId));
                } else {
                    countryFlag.setImageDrawable(getResources().getDrawable(flagId));
                }
                countryFlag.setVisibility(View.VISIBLE);
            } else {
                // Without an ID the flag is found by name, e.g. code "IN" looks for drawable
                // flag_in. A missing drawable makes getIdentifier return 0 and getDrawable throw
                // NotFoundException, which is caught, leaving the flag view as it was.
                Resources res = getResources();
                Drawable flagdrawable = res.getDrawable(res.getIdentifier("flag_" + code.toLowerCase() , "drawable", this.getPackageName()));
                if (flagdrawable != null) {
                    countryFlag.setImageDrawable(flagdrawable);
                    countryFlag.setVisibility(View.VISIBLE);
                } else {
                    countryFlag.setVisibility(View.GONE);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        provinces = selectedCountry.getProvincesList();
        // No provinces: the field becomes editable free text, keeping the edit-mode state or
        // cleared for a new address.
        if (provinces.size() == 0) {
            stateArrow.setVisibility(View.GONE);
            if (savedAddress != null) {
                stateEdit.setText(savedAddress.getState());
            } else {
                stateEdit.setText("");
            }
            stateEdit.setEnabled(true);
            stateEdit.setFocusable(true);
            // Overrides the configured state mode so an empty state passes validation for a
            // country without provinces.
            stateMode = 2;
        } else if(provinces.size() > 0) {
            stateArrow.setVisibility(View.VISIBLE);
            // With provinces, edit mode keeps the stored state while a new address starts with the
            // first province.
            if (savedAddress != null) {
                stateEdit.setText(savedAddress.getState());
            } else {
                stateEdit.setText(provinces.get(0).getStateName());
            }
        }
    }

    /* UI */

    private void showProgress() {
        // Each call builds a fresh non-cancelable dialog; progressDialog holds only the latest
        // one, which dismissProgress closes.
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View progress = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(progress);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog was created or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Success popup for a newly created remote address; its confirm branch matches the other
     * success popups.
     */
    private void showUpdateSuccess(Address address) {
        PopupDialogs dialog = new PopupDialogs();
        dialog.show(this, getResources().getString(R.string.title_message_text),
                getResources().getString(R.string.address_update_success_message));
        dialog.setCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {
                if (source.equals("cart")) {
                    FeatureFlags.getCurrentOrder().setShippingAddress(address);
                    Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);
                } else {
                    finish();
                }
            }

            @Override
            public void onCancel() {
                return;
            }
        });
    }

    /**
     * Message popup with no callback, so closing it leaves the form as it was for corrections.
     */
    private void showError(String errorString) {
        PopupDialogs dialog = new PopupDialogs();
        dialog.show(this, getResources().getString(R.string.title_message_text),
                errorString);
    }

    /**
     * Success popup after remote updates and after either save for the second platform; the
     * address passed in is the one put on the order when launched from the cart.
     */
    private void showAddressUpdated(Address address) {
        PopupDialogs dialog = new PopupDialogs();
        dialog.show(this, getResources().getString(R.string.title_message_text),
                getResources().getString(R.string.address_updation_text));
        dialog.setCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {
                if (source.equals("cart")) {
                    FeatureFlags.getCurrentOrder().setShippingAddress(address);
                    Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);
                } else {
                    finish();
                }
            }

            @Override
            public void onCancel() {
                return;
            }
        });
    }

}
