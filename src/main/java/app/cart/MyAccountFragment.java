/*
 * Shows the signed-in user's profile, most recent order and default address, with entries for
 * orders, addresses, rewards and logout. create attaches the parent MainFragment, which this
 * fragment calls to swap itself for the login screen when no user is present on resume or after
 * logout. onCreateView binds views and wires listeners once, while onResume reloads data on each
 * resume through loadAccount. loadAccount needs a network connection and otherwise shows a
 * no-internet dialog whose retry calls loadAccount again. Orders arrive asynchronously from
 * ApiClient.getOrders and are stored on the current user before the first one is displayed.
 */
package app.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import c.c.a.e_2;
import c.c.a.t.f_2;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.UserSession;
import app.core.data.prefs.PrefsStore;

import app.network.ApiCallback;
import app.network.ApiClient;

import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.RewardsActivity;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Implements RetryCallback so the no-internet dialog opened in loadAccount can call onRetry.
 */
public class MyAccountFragment extends Fragment implements AppUtils.RetryCallback {
    LinearLayout userDetailsLayout, recentOrderContainer, defaultAddressLayout,
            addressLayout, addNewAddressLayout, logoutLayout, rewardsLayout;
    FontTextView userName,phoneNumber, userPhone, userEmail, orderStatus, orderId,
            address1, address2, city, state, pincode, country, customerName;
    SnowfallView snowfallView;
    ImageView storeLogo;
    Toolbar toolbar;
    LinearLayout ordersLayout;
    Activity activity;
    Context context;
    /**
     * Set only by create. An instance built through the empty constructor has it null, and then
     * neither onResume nor logout switches to the login screen.
     */
    MainFragment mainFragment;

    public MyAccountFragment() {
        // Required empty public constructor
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Hides the soft keyboard for this fragment's window; if there is no view or activity
            // the exception is printed and ignored.
            InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity and context are captured once here and used later by loadAccount, the dialog
        // and the click listeners.
        activity=getActivity();
        context=getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_account,container,false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on every resume, so returning from an opened activity counts as another view.
        AnalyticsHelper.trackScreen("My Account", activity);
        // loadAccount dereferences the current user throughout, so it runs only when one exists;
        // otherwise the parent swaps in the login screen.
        if (UserSession.getCurrentUser()!=null) {
            loadAccount();
        } else {
            if(mainFragment!=null){
                mainFragment.showLogin();
            }

        }
    }

    public static MyAccountFragment create(MainFragment mainFragment) {
        MyAccountFragment fragment = new MyAccountFragment();
        fragment.mainFragment=mainFragment;
        return fragment;
    }



    /**
     * Needs bindViews to have run, since it writes straight into the bound views. Any exception
     * reaching the outer catch stops the remaining steps, for example a null phone number skips
     * the order request and the address section.
     */
    private void loadAccount() {
        if (AppUtils.hasNetworkConnection(context)) {
            try {
                userName.setText(UserSession.getCurrentUser().name);
                userEmail.setText(UserSession.getCurrentUser().email);
                userPhone.setText(UserSession.getCurrentUser().phoneNumber);
                // An empty phone number hides its row instead of showing a blank line.
                if(UserSession.getCurrentUser().phoneNumber.isEmpty())
                    userPhone.setVisibility(View.GONE);
                else
                    userPhone.setVisibility(View.VISIBLE);


                // The callback runs after loadAccount returns. On success the list is written onto
                // the current user and then shown; on error only a debug log is written and the
                // recent order block is left as it was.
                ApiClient.getOrders(UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                    @Override
                    public void onSuccess(List<Order> orders) {
                        try {
                            UserSession.getCurrentUser().orders = orders;
                            showRecentOrder(orders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("Latest order", message);
                    }
                });

                // With a default address the address card is shown and the add-address entry
                // hidden; without one the reverse.
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    defaultAddressLayout.setVisibility(View.VISIBLE);
                    addNewAddressLayout.setVisibility(View.GONE);
                    address1.setText(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    address2.setText(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    // An empty second address line is hidden, e.g. an address with only a first
                    // line shows one line.
                    if(UserSession.getCurrentUser().defaultAddress.getAddress2().length()==0)
                        address2.setVisibility(View.GONE);
                    else
                        address2.setVisibility(View.VISIBLE);
                    customerName.setText(UserSession.getCurrentUser().defaultAddress.getName());
                    city.setText(UserSession.getCurrentUser().defaultAddress.getCity());
                    state.setText(UserSession.getCurrentUser().defaultAddress.getState());
                    country.setText(UserSession.getCurrentUser().defaultAddress.getCountry());
                    phoneNumber.setText(UserSession.getCurrentUser().defaultAddress.getPhone());

                    // A failure here is printed locally and does not reach the outer handler.
                    try {
                        pincode.setText(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    defaultAddressLayout.setVisibility(View.GONE);
                    addNewAddressLayout.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The dialog gets this fragment as its retry callback, so retrying calls onRetry and
            // then loadAccount again.
            AppUtils.showNoInternetDialog(activity, this, "");
        }
    }

    /**
     * Public and called from onCreateView. Each cast assumes the layout holds that id with that
     * type; a missing view fails at the first use below.
     */
    public void bindViews(View view) {
        userDetailsLayout = (LinearLayout)view.findViewById(R.id.userdetails_layout);
        recentOrderContainer = (LinearLayout)view.findViewById(R.id.recent_order_container);
        defaultAddressLayout = (LinearLayout)view.findViewById(R.id.default_address_layout);
        addNewAddressLayout = (LinearLayout)view.findViewById(R.id.addnew_address_layout);
        logoutLayout = (LinearLayout)view.findViewById(R.id.logout_layout);
        rewardsLayout = (LinearLayout)view.findViewById(R.id.rewards_layout);
        userName = (FontTextView)view.findViewById(R.id.user_name);
        phoneNumber = (FontTextView)view.findViewById(R.id.tvPhoneNumber);
        userPhone = (FontTextView)view.findViewById(R.id.user_phone);
        userEmail= (FontTextView)view.findViewById(R.id.email);
        ordersLayout =(LinearLayout) view.findViewById(R.id.orders_layout);
        orderStatus = (FontTextView)view.findViewById(R.id.order_status);
        orderId = (FontTextView)view.findViewById(R.id.order_id);
        addressLayout = (LinearLayout)view.findViewById(R.id.address_layout);
        address1 =(FontTextView) view.findViewById(R.id.tv_address1);
        customerName = (FontTextView)view.findViewById(R.id.tv_customername);
        address2 = (FontTextView)view.findViewById(R.id.tv_address2);
        city = (FontTextView)view.findViewById(R.id.tv_city);
        state = (FontTextView)view.findViewById(R.id.tv_state);
        pincode = (FontTextView)view.findViewById(R.id.tv_pincode);
        country =(FontTextView) view.findViewById(R.id.tv_country);
        storeLogo = (ImageView)view.findViewById(R.id.store_logo);
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        e_2.a(this).a(getResources().getDrawable(R.mipmap.my_account)).a(
                f_2.K()).a(storeLogo);
        // The rewards section is shown when either rewards flag is on; its titles come from
        // LanguageManager, falling back to the string resources.
        if (FeatureFlags.flitsEnabled||FeatureFlags.rewardifyFlagEnabled){
            FontTextView textView = ((FontTextView)view.findViewById(R.id.my_rewards_title_textview));
            textView.setText(LanguageManager.translateOrDefault("static_key_my_rewards_title",getResources().getString(R.string.my_rewards_title_text)));
            textView = ((FontTextView)view.findViewById(R.id.my_rewards_view_all_textview));
            textView.setText(LanguageManager.translateOrDefault("static_key_my_rewards_view_all_text",getResources().getString(R.string.view_text)));

            rewardsLayout.setVisibility(View.VISIBLE);
        } else
            rewardsLayout.setVisibility(View.GONE);

        // Snowfall is hidden by default and shown only when christmasEnabled is set; the try keeps
        // a failure here from stopping the colour and listener setup below.
        try {
            snowfallView = (SnowfallView)view.findViewById(R.id.snowfall_view);
            snowfallView.setVisibility(View.GONE);
            if(FeatureFlags.christmasEnabled)
                snowfallView.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The header background follows the toolbar: a dark toolbar gives TOOLBAR_CONTENT_COLOR,
        // otherwise SYSTEM_BAR_COLOR.
        if (AppUtils.isToolbarColorDark()){
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
        } else {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
        }

        // The current user is read at click time, and its id is passed as a string under
        // "customerId".
        ordersLayout.setOnClickListener(view1 ->  {
            Intent i = new Intent(context, MyOrdersActivity.class);
            i.putExtra("customerId", UserSession.getCurrentUser().id.toString());
            startActivity(i);
        });

        rewardsLayout.setOnClickListener(view1 ->  {
            Intent i = new Intent(context, RewardsActivity.class);
            startActivity(i);
        });

        addressLayout.setOnClickListener(view1 ->  {
            Intent i = new Intent(context, MyAddressActivity.class);
            // Both address screens are opened with "source" set to "myaccount".
            i.putExtra("source","myaccount");
            startActivity(i);
        });

        addNewAddressLayout.setOnClickListener(view1 ->  {
            Intent i = new Intent(context, NewAddressActivity.class);
            i.putExtra("source","myaccount");
            startActivity(i);
        });

        // Logout overwrites the saved "CustomerPassword" preference, ends the session and then
        // asks the parent to show the login screen.
        logoutLayout.setOnClickListener(view1 ->  {
            PrefsStore.putString("CustomerPassword", "");
            UserSession.logoutUser();
            if(mainFragment!=null){
                mainFragment.showLogin();
            }
        });

    }



    /**
     * Only the first element of the list is shown; an empty list hides the recent order block. A
     * null list throws, which the caller in onSuccess catches.
     */
    private void showRecentOrder(List<Order> orders) {
        if(orders.size() > 0) {
            Order order = orders.get(0);
            String status = order.getOrderStatus();
            // "paid" becomes "Paid". An empty status is shown as it is.
            if (!status.isEmpty())
                status = status.substring(0,1).toUpperCase()+status.substring(1);

            // Case-insensitive on the raw status: pending and voided each get their own colour,
            // while refunded, paid and delivered share one. Any other status sets no colour, so
            // the text keeps its current colour.
            if (order.getOrderStatus().equalsIgnoreCase("pending"))
                orderStatus.setTextColor(Color.parseColor("#DAA520"));
            else if (order.getOrderStatus().equalsIgnoreCase("refunded"))
                orderStatus.setTextColor(Color.parseColor("#008000"));
            else if (order.getOrderStatus().equalsIgnoreCase("voided"))
                orderStatus.setTextColor(Color.parseColor("#FF0000"));
            else if (order.getOrderStatus().equalsIgnoreCase("paid") || order.getOrderStatus().equalsIgnoreCase("delivered"))
                orderStatus.setTextColor(Color.parseColor("#008000"));

            orderStatus.setText(status);
            orderId.setText(order.getOrderNumber());
            recentOrderContainer.setVisibility(View.VISIBLE);
        } else {
            recentOrderContainer.setVisibility(View.GONE);
        }

    }



    /**
     * The tag is ignored; every retry simply reloads the account.
     */
    @Override
    public void onRetry(String tag) {
        loadAccount();
    }


}
