package app.telrivel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.Address;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.network.ApiCallback;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.widget.other.PopupDialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart's choice between shipping, local delivery (checked by zip code) and store pickup (a
 * store from StoreListActivity), with a date and a time slot from the delivery or pickup
 * calendar. isValid checks the choice and builds the order's note attributes. It shows itself in
 * the cart's pickup_widget_container, and only while delivery options are on.
 */
public class PickupWidget {

    static final int SHIPPING = 0;
    static final int DELIVERY = 1;
    static final int PICKUP = 2;

    final Activity activity;
    final Context context;
    /**
     * 0 shipping, 1 local delivery, 2 store pickup (TelrivelClient.checkoutMethodName).
     */
    public int checkoutMethod = SHIPPING;
    public JSONObject telrivelAttributes;
    TelrivelClient.PickupCalendar calendar;
    boolean resultVisible = true;
    boolean zipValid = false;

    private TelrivelClient.PickupLocation selectedLocation;
    private String selectedDate;
    private final AtomicReference<Boolean> busy = new AtomicReference<>(false);
    private int calendarRequest;
    private View root;
    private ProgressBar progress;
    private FrameLayout scheduleFrame;
    private TextView dateText;
    private Spinner timeSpinner;
    private TextView storeText;
    private RadioGroup methodGroup;

    public PickupWidget(Activity activity, Context context, View rootView) {
        this.activity = activity;
        this.context = context;
        ViewGroup container = rootView != null ? (ViewGroup) rootView.findViewById(R.id.pickup_widget_container) : null;
        if (!FeatureFlags.telrivelDeliveryOptionsEnabled || container == null) {
            return;
        }
        root = LayoutInflater.from(context).inflate(R.layout.pickup_widget, container, false);
        container.removeAllViews();
        container.addView(root);
        container.setVisibility(View.VISIBLE);

        progress = root.findViewById(R.id.pickup_progress);
        scheduleFrame = root.findViewById(R.id.pickup_schedule_frame);
        dateText = root.findViewById(R.id.pickup_date_text);
        timeSpinner = root.findViewById(R.id.pickup_time_spinner);
        storeText = root.findViewById(R.id.pickup_store_text);
        methodGroup = root.findViewById(R.id.pickup_method_group);
        final View deliverySection = root.findViewById(R.id.pickup_delivery_section);
        final View storeSection = root.findViewById(R.id.pickup_store_section);
        final EditText zipInput = root.findViewById(R.id.pickup_zip_input);
        final LinearLayout schedule = root.findViewById(R.id.pickup_schedule);

        methodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            checkoutMethod = checkedId == R.id.pickup_method_delivery ? DELIVERY
                    : checkedId == R.id.pickup_method_pickup ? PICKUP : SHIPPING;
            deliverySection.setVisibility(checkoutMethod == DELIVERY ? View.VISIBLE : View.GONE);
            storeSection.setVisibility(checkoutMethod == PICKUP ? View.VISIBLE : View.GONE);
            clearSchedule();
            if (checkoutMethod == PICKUP && selectedLocation != null) {
                loadPickupCalendar();
            }
        });

        root.findViewById(R.id.pickup_zip_check).setOnClickListener(v -> {
            String zip = zipInput.getText().toString().trim();
            if (zip.length() == 0 || busy.get()) {
                return;
            }
            busy.set(true);
            zipValid = false;
            clearSchedule();
            showProgress();
            TelrivelClient.fetchLocalDelivery(zip, new CalendarResponseHandler(this, schedule, scheduleFrame, zipInput, busy), cartProducts());
        });

        root.findViewById(R.id.pickup_store_choose).setOnClickListener(v ->
                activity.startActivity(new Intent(activity, StoreListActivity.class)));

        dateText.setOnClickListener(v -> pickDate());
    }

    /**
     * Takes the store chosen in StoreListActivity (index -1 or out of range: none) and loads its
     * pickup calendar.
     */
    public void setStore(TelrivelClient.PickupCalendar stores, int index) {
        if (root == null || stores == null || index < 0 || index >= stores.locations.size()) {
            return;
        }
        TelrivelClient.PickupLocation location = stores.locations.get(index);
        if (location == selectedLocation) {
            return;
        }
        selectedLocation = location;
        storeText.setText(location.getCompanyName() + "\n" + location.getAddressLine1() + " " + location.getAddressLine2()
                + "\n" + location.getCity() + " " + location.getPostalCode());
        TelrivelClient.storeId = location.getId();
        if (checkoutMethod == PICKUP) {
            clearSchedule();
            loadPickupCalendar();
        } else {
            methodGroup.check(R.id.pickup_method_pickup);
        }
    }

    private void loadPickupCalendar() {
        showProgress();
        final int request = ++calendarRequest;
        TelrivelClient.fetchPickupCalendar(selectedLocation.getId(), new ApiCallback<TelrivelClient.PickupCalendar>() {
            @Override
            public void onSuccess(TelrivelClient.PickupCalendar result) {
                if (!isCurrentCalendarRequest(request)) {
                    return;
                }
                hideProgress();
                calendar = result;
                scheduleFrame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String error) {
                if (!isCurrentCalendarRequest(request)) {
                    return;
                }
                hideProgress();
                showMessage("generic".equals(error) ? context.getString(R.string.generic_long_error_message) : error);
            }
        });
    }

    private boolean isCurrentCalendarRequest(int request) {
        if (request == calendarRequest && checkoutMethod == PICKUP) {
            return true;
        }
        if (checkoutMethod != PICKUP && !busy.get()) {
            hideProgress();
        }
        return false;
    }

    TelrivelClient.PickupLocation getSelectedLocation() {
        return selectedLocation;
    }

    /**
     * True when the chosen method is complete; otherwise it says what is missing and returns false.
     * On success telrivelAttributes holds the method, and the location, date and time it needs.
     */
    public boolean isValid() {
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("Checkout-Method", TelrivelClient.checkoutMethodName(checkoutMethod));
            if (checkoutMethod != SHIPPING) {
                String prefix = checkoutMethod == PICKUP ? "Pickup" : "Delivery";
                if (checkoutMethod == PICKUP && selectedLocation == null) {
                    showMessage(context.getString(R.string.pickup_choose_store_message));
                    return false;
                }
                if (checkoutMethod == DELIVERY && !zipValid) {
                    showMessage(context.getString(R.string.pickup_check_zip_message));
                    return false;
                }
                if (selectedDate == null || timeSpinner.getSelectedItem() == null) {
                    showMessage(context.getString(R.string.pickup_choose_slot_message));
                    return false;
                }
                if (checkoutMethod == PICKUP) {
                    attributes.put("Pickup-Location-Id", selectedLocation.getId());
                }
                attributes.put(prefix + "-Date", selectedDate);
                attributes.put(prefix + "-Time", timeSpinner.getSelectedItem().toString());
            }
            telrivelAttributes = attributes;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The chosen store as the shipping address of a pickup order, with the shopper's name and
     * email when signed in; null while no store is chosen.
     */
    public Address getSelectedAddress() {
        if (selectedLocation == null) {
            return null;
        }
        Address address = new Address();
        address.setCompany(selectedLocation.getCompanyName());
        address.setAddress1(selectedLocation.getAddressLine1());
        address.setAddress2(selectedLocation.getAddressLine2());
        address.setCity(selectedLocation.getCity());
        address.setState(selectedLocation.getState());
        address.setCountry(selectedLocation.getCountry());
        address.setZipcode(selectedLocation.getPostalCode());
        UserSession user = UserSession.getCurrentUser();
        if (user != null) {
            address.setFirstName(user.firstName);
            address.setLastName(user.lastName);
            address.setEmail(user.email);
            address.setPhone(user.phoneNumber);
        }
        return address;
    }

    void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    private void clearSchedule() {
        calendar = null;
        selectedDate = null;
        scheduleFrame.setVisibility(View.GONE);
        dateText.setText(R.string.pickup_choose_date);
        timeSpinner.setAdapter(null);
    }

    /**
     * Offers dates from the calendar's minimum date; a blackout date, a day the store is closed or
     * a day without slots is refused.
     */
    private void pickDate() {
        if (calendar == null) {
            return;
        }
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.set(year, month, day);
            Date date = chosen.getTime();
            String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            String dayName = new SimpleDateFormat("EEEE", Locale.US).format(date).toLowerCase(Locale.US);
            List<String> times = timesFor(dayName);
            if (calendar.blackouts.contains(dateString) || isClosed(dayName) || times.isEmpty()) {
                showMessage(context.getString(R.string.pickup_date_unavailable_message));
                return;
            }
            selectedDate = dateString;
            dateText.setText(dateString);
            timeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, times));
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (calendar.minDate != null) {
            dialog.getDatePicker().setMinDate(calendar.minDate.getTime());
        }
        dialog.show();
    }

    private List<String> timesFor(String dayName) {
        for (TelrivelClient.DaySchedule day : calendar.days) {
            if (day != null && day.getDay() != null && day.getDay().equalsIgnoreCase(dayName)) {
                return day.getTimes();
            }
        }
        return new ArrayList<>();
    }

    private boolean isClosed(String dayName) {
        return checkoutMethod == PICKUP && selectedLocation.openingHours != null
                && TelrivelClient.isClosedOn(selectedLocation, dayName);
    }

    private void showMessage(String message) {
        new PopupDialogs().showBasicPopup(activity, "", message);
    }

    private JSONArray cartProducts() {
        JSONArray items = new JSONArray();
        try {
            for (Product2 product : CartRepository.getCartItems(new DatabaseHelper(context), "")) {
                JSONObject item = new JSONObject();
                item.put("variant_id", product.optionString);
                item.put("product_id", product.productID);
                item.put("sku", product.sku);
                item.put("quantity", product.quantity);
                items.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
