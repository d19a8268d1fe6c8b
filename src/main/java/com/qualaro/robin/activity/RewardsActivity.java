/*
 * Shows the signed-in customer's store credit totals and credit or transaction history. The layout
 * and adapter depend on which of `FeatureFlags.flitsEnabled` or
 * `FeatureFlags.rewardifyFlagEnabled` is set. `onCreate` binds the views and calls `loadRewards`.
 * When a network connection is present and either flag is set, it calls `loadStoreCredits`, which
 * GETs the credits JSON, fills the totals and replaces `rewardHistory` and the list adapter. Row
 * actions index into `rewardHistory` by position. They either copy a discount code to the
 * clipboard and to `OrderSummaryActivity.couponCode`, or POST a redeem request and then reload the
 * credits.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import c.c.a.e_2;
import c.c.a.t.f_2;
import app.core.model.RewardTransaction;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.live.ui.RewardsAdapter;
import app.live.ui.FlitsAdapter;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import app.network.ApiClient;
import app.network.ApiCallback;
import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives `onRetry` from the no-internet dialog flow and answers it by running `loadRewards`
 * again.
 */
public class RewardsActivity extends LocalizationActivity implements AppUtils.RetryCallback {
    AlertDialog progressDialog;
    ImageView backArrow;
    ListView historyList;
    LinearLayout earnedCreditContainer, spentCreditContainer, currentCreditsContainer, rewardsLayout, emptyRewardFrame, transactionHistoryContainer;
    FontTextView earnedCreditText, currentCreditText, spentCreditText, historyTitleText, currentCreditsLabel;
    FrameLayout headerLayout;
    ImageView currentCreditIcon, spentCreditIcon, earnedCreditIcon;

    /**
     * Backing list for the history rows; adapter positions index into it. Each successful credit
     * load replaces it with a newly parsed list.
     */
    List<RewardTransaction> rewardHistory = new ArrayList<>();

    /**
     * Any exception from the dialog, including one raised when no dialog was ever created, is
     * logged and ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        try {
            // An already visible dialog is kept, so overlapping loads do not stack popups.
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View dialogLayout = mInflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setCancelable(false);

            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the blocking dialog, requests the customer's credits and fills the totals, history
     * list and empty state from the JSON reply. Parsing or view errors inside the callback are
     * only logged.
     */
    public void loadStoreCredits() {
        showProgressDialog();
        try {
            String customerId = AppUtils.decodeCustomerId(UserSession.getCurrentUser().id);
            String url = AppConstants.BASE_API_URL + "/v1/get_store_credits?appid=" + AppConstants.APP_ID + "&customer_id=" + customerId;

            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgressDialog();

                    try {
                        // Spent and earned totals default to "0" when their keys are missing from
                        // the reply.
                        String spentPoints = "0",
                                currentPoints, earnedPoints = "0";

                        if (response.has("spent_points")) {
                            String pointString = response.getString("spent_points");
                            float rewardPoint = Float.valueOf(pointString);

                            spentPoints = formatPoints(rewardPoint);
                        }
                        if (response.has("total_points")) {
                            String pointString = response.getString("total_points");
                            float rewardPoints = Float.valueOf(pointString);

                            earnedPoints = formatPoints(rewardPoints);
                        }

                        // `current_points` is required. If it is missing, `getString` throws and
                        // the catch below logs it, leaving the labels, list and `rewardHistory`
                        // unchanged.
                        currentPoints = response.getString("current_points");
                        float rewardCurrentPoint = Float.valueOf(currentPoints);
                        currentPoints = formatPoints(rewardCurrentPoint);

                        // The cached session value is parsed back from the formatted string, not
                        // from the raw reply value.
                        UserSession.getCurrentUser().currentRewardPoints = Float.valueOf(currentPoints);

                        rewardHistory = RewardTransaction.parseHistoryList(response);

                        // The flits flag takes priority. Only the other branch wires row buttons:
                        // action code 0 copies the row's discount code, and 1 redeems the row's
                        // store credit.
                        if (FeatureFlags.flitsEnabled) {
                            FlitsAdapter adapter = new FlitsAdapter(RewardsActivity.this, rewardHistory);
                            historyList.setAdapter(adapter);
                        } else if (FeatureFlags.rewardifyFlagEnabled) {
                            RewardsAdapter adapter = new RewardsAdapter(RewardsActivity.this, rewardHistory);

                            adapter.setListener((text, position) -> {
                                if (text == 0) {
                                    copyDiscountCode(position);
                                } else if (text == 1) {
                                    redeemStoreCredit(position);
                                }
                            });

                            historyList.setAdapter(adapter);
                        }

                        earnedCreditText.setText(earnedPoints);

                        // Under the rewardify flag the current balance is shown through the price
                        // formatter; otherwise it is shown as the formatted point count.
                        if (FeatureFlags.rewardifyFlagEnabled) {
                            currentCreditText.setText(PriceFormatter.formatPriceRoundedDown(Float.valueOf(currentPoints)));
                        } else {
                            currentCreditText.setText(currentPoints);
                        }

                        spentCreditText.setText(spentPoints);

                        // The font shrinks as the balance text grows: more than 7 characters gives
                        // 18sp, 5 to 7 gives 20sp, and 4 or fewer gives 30sp. For example, "12345"
                        // has 5 characters and gets 20sp.
                        if (currentCreditText.getText().length() > 7) {
                            currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                        } else if (currentCreditText.getText().length() > 4) {
                            currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                        } else {
                            currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
                        }

                        // An empty history swaps the list section for the empty-state frame.
                        if (rewardHistory.isEmpty()) {
                            emptyRewardFrame.setVisibility(View.VISIBLE);
                            transactionHistoryContainer.setVisibility(View.GONE);
                        } else {
                            emptyRewardFrame.setVisibility(View.GONE);
                            transactionHistoryContainer.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    // A failed request closes the dialog and shows a generic failure popup; the
                    // totals keep their previous text.
                    dismissProgressDialog();
                    PopupDialogs popup = new PopupDialogs();
                    popup.showBasicPopup(RewardsActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.rewardify_response_failed_msg));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadRewards() {
        // Without a connection nothing is loaded. The no-internet dialog is shown instead, and
        // `onRetry` leads back here.
        if (AppUtils.hasNetworkConnection(RewardsActivity.this)) {
            if (FeatureFlags.flitsEnabled) {
                earnedCreditContainer.setVisibility(View.VISIBLE);
                spentCreditContainer.setVisibility(View.VISIBLE);
                currentCreditsContainer.setVisibility(View.VISIBLE);

                historyTitleText.setText(getResources().getString(R.string.credit_history_title_text));
                loadStoreCredits();

            } else if (FeatureFlags.rewardifyFlagEnabled) {
                // INVISIBLE rather than GONE keeps the earned and spent boxes' space, so the
                // current-credit box stays in the same place.
                earnedCreditContainer.setVisibility(View.INVISIBLE);
                spentCreditContainer.setVisibility(View.INVISIBLE);
                currentCreditsContainer.setVisibility(View.VISIBLE);
                rewardsLayout.setVisibility(View.VISIBLE);

                historyTitleText.setText(getResources().getString(R.string.transaction_history_title_text));
                loadStoreCredits();
            } else {
                // With neither flag set, the rewards section is hidden and no credit request is
                // made.
                rewardsLayout.setVisibility(View.GONE);
            }

            // Uses the translated label when the language manager has one for this key, or else
            // the bundled string resource.
            currentCreditsLabel.setText(LanguageManager.translateOrDefault("static_key_current_credits", getResources().getString(R.string.current_credits_text)));

            AppUtils.setStatusBarColor(RewardsActivity.this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

            backArrow.setOnClickListener(view -> finish());
            // A plain row tap copies that row's discount code, whichever adapter is in use.
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    copyDiscountCode(position);
                }
            });
        } else {
            AppUtils.showNoInternetDialog(RewardsActivity.this, RewardsActivity.this, "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before `super.onCreate`, as in the other activities of this package.
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        historyList = findViewById(R.id.credit_history_list);
        backArrow = findViewById(R.id.back_arrow);
        earnedCreditText = findViewById(R.id.earned_credit_textview);
        currentCreditText = findViewById(R.id.current_credit_textview);
        spentCreditText = findViewById(R.id.spent_credit_textview);
        earnedCreditContainer = findViewById(R.id.earned_credit_container);
        spentCreditContainer = findViewById(R.id.spent_credit_container);
        currentCreditsContainer = findViewById(R.id.current_credits_container);
        historyTitleText = findViewById(R.id.credit_history_textview);
        emptyRewardFrame = findViewById(R.id.empty_reward_frame);
        transactionHistoryContainer = findViewById(R.id.transaction_history_container);
        currentCreditsLabel = findViewById(R.id.current_credits_static_text);

        headerLayout = findViewById(R.id.header_layout);
        headerLayout.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        currentCreditIcon = findViewById(R.id.imgCurrentCredit);
        spentCreditIcon = findViewById(R.id.imgSpentCredit);
        earnedCreditIcon = findViewById(R.id.imgEarnedCredit);

        e_2.a(this)
                .a(getResources().getDrawable(R.drawable.bg_circle_border))
                .a(f_2.K())
                .a(currentCreditIcon);

        e_2.a(this)
                .a(getResources().getDrawable(R.drawable.bg_circle_border))
                .a(f_2.K())
                .a(spentCreditIcon);

        e_2.a(this)
                .a(getResources().getDrawable(R.drawable.bg_circle_border))
                .a(f_2.K())
                .a(earnedCreditIcon);

        rewardsLayout = findViewById(R.id.rewards_layout);
        rewardsLayout.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
        // Visible by default; `loadRewards` hides it when neither feature flag is set.
        rewardsLayout.setVisibility(View.VISIBLE);

        // Every view used by `loadRewards` and the credit callback is bound above, so this call
        // must stay last.
        loadRewards();
    }

    /**
     * Copies the code at `position` to the clipboard and stores it in the static
     * `OrderSummaryActivity.couponCode`. An out-of-range position or a clipboard failure is only
     * logged.
     */
    private void copyDiscountCode(int position) {
        try {
            String discountCode = rewardHistory.get(position).getCode();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Discount Code", discountCode);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "Discount code copied successfully", Toast.LENGTH_SHORT).show();
            OrderSummaryActivity.couponCode = discountCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the row's discount id to the retrieve endpoint. Only a reply whose `status` equals
     * "success", ignoring case, counts as success; anything else shows the cancel-failure popup.
     */
    private void redeemStoreCredit(int position) {
        try {
            String customerId = AppUtils.decodeCustomerId(UserSession.getCurrentUser().id);
            String url = AppConstants.BASE_API_URL + "/v1/retrieve_store_credits?appid=" + AppConstants.APP_ID + "&customer_id=" + customerId;

            JSONObject params = new JSONObject();
            params.put("discount_id", rewardHistory.get(position).getDiscountCodeID());

            ApiClient.post(url, params, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgressDialog();

                    try {
                        if (response.getString("status").equalsIgnoreCase("success")) {
                            // The reload runs asynchronously. Meanwhile the row is removed from
                            // the current list so the list updates at once, and the reload's
                            // success later replaces both `rewardHistory` and the adapter.
                            loadStoreCredits();

                            rewardHistory.remove(position);
                            // The cast holds because only the branch that installs a
                            // `RewardsAdapter` registers the listener that calls this method.
                            RewardsAdapter adapter = (RewardsAdapter) historyList.getAdapter();
                            adapter.setItems(rewardHistory);
                            adapter.notifyDataSetChanged();
                            // Clears any code a previous copy stored, since the redeemed credit's
                            // code is no longer offered.
                            OrderSummaryActivity.couponCode = "";
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached for a non-success status and for any exception while reading the
                    // reply, such as a missing `status` key.
                    PopupDialogs popup = new PopupDialogs();
                    popup.showBasicPopup(RewardsActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.rewardify_cancel_response_failed_msg));
                }

                @Override
                public void onError(String message) {
                    PopupDialogs popup = new PopupDialogs();
                    popup.showBasicPopup(RewardsActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.rewardify_cancel_response_failed_msg));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a point total and strips a trailing ".00" or ".0". If `String.format` throws, the
     * float's default string form is returned instead.
     */
    String formatPoints(float points) {
        try {
            return String.format("%0.2f", points).replace(".00", "").replace(".0", "");
        }catch (Exception e){}
        return points+"";
    }

    @Override
    public void onRetry(String tag) {
        loadRewards();
    }
}
