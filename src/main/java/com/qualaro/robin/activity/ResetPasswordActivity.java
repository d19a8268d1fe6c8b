/*
 * Runs the password-reset screen: the user enters an email, and the button handler validates it,
 * shows a blocking progress dialog and asks CustomerAuth.recoverPassword to send a reset link.
 * Both callbacks post their UI work to the main looper, dismissing the dialog before showing
 * either a confirmation popup or an error toast. The "source" extra read in onCreate decides where
 * confirming the popup leads. With no connection, the retry callback reruns the request with the
 * email currently in the field.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.core.model.AppConstants;
import app.network.ApiCallback;
import app.session.CustomerAuth;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.PopupDialogs;

public class ResetPasswordActivity extends LocalizationActivity implements AppUtils.RetryCallback {
    FontButton resetButton;
    EditText emailEditText;
    AlertDialog progressDialog;
    /**
     * Defaults to empty; onCreate replaces it with the "source" extra when present.
     */
    String source = "";

    /**
     * Dismisses only when a dialog exists and is showing, so it also works before
     * showProgressDialog has run.
     */
    private void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Skips loading when APP_LOGO_URL is empty; on failure Picasso shows ic_splash and the URL is
     * logged.
     */
    private void loadStoreLogo() {
        try {
            if ((AppConstants.APP_LOGO_URL.length()) > 0) {
                ImageView appLogoView = (ImageView) findViewById(R.id.store_logo);
                PicassoProvider.getPicasso(this).load(AppConstants.APP_LOGO_URL).error(R.drawable.ic_splash).into(appLogoView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Image error", "couldn't load " + AppConstants.APP_LOGO_URL);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure here is printed and progressDialog keeps its previous value.
     */
    private void showProgressDialog() {
        try {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.template_progress_popup, null, false);
            // build the non-cancelable progress dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(popupView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks connectivity first, then the email format; only a valid email shows the dialog and
     * sends the request.
     */
    public void resetPassword(String email) {
        if (AppUtils.hasNetworkConnection(this)) {
            if (AppUtils.isValidEmail(email)) {
                showProgressDialog();
                CustomerAuth.recoverPassword(email, new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        // Dismissal and the popup are posted to the main looper, so they run on
                        // the UI thread whichever thread delivers the result.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                dismissProgressDialog();
                                PopupDialogs popupDialogs = new PopupDialogs();
                                popupDialogs.showBasicPopup(ResetPasswordActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.reset_psswd_link_text));
                                popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Coming from "LoginFragment" in any letter case, the
                                        // screen just closes back to it; any other source closes
                                        // it and opens LoginActivity with an empty source.
                                        if (source.equalsIgnoreCase("LoginFragment")) {
                                            finish();
                                        } else {
                                            finish();
                                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                                            intent.putExtra("source", "");
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                        });
                    }


                    @Override
                    public void onError(String msg) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                // Errors show a fixed string rather than msg, then remove the
                                // dialog.
                                Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.reset_password_message), Toast.LENGTH_LONG).show();
                                dismissProgressDialog();
                            }
                        });
                    }
                });
                return;
            }
            // An invalid email gets only a toast: no dialog and no request.
            Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
            return;
        } else {
            // onRetry ignores the tag, so the empty string only fills the parameter.
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        resetButton = (FontButton) findViewById(R.id.button_reset_password);
        resetButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        emailEditText = (EditText) findViewById(R.id.email_edittext);
        // A missing extra leaves source empty, so the equalsIgnoreCase in the popup callback has a
        // value to compare.
        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        } else {
            source = "";
        }

        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_reset_password));

        // Casts the background to GradientDrawable to tint it; other drawable types throw and are
        // only printed.
        try {
            GradientDrawable buttonBackground = (GradientDrawable) resetButton.getBackground();
            buttonBackground.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

        emailEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        resetButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        // The field is read at click time, so the latest text is sent.
        resetButton.setOnClickListener(v -> resetPassword(emailEditText.getText().toString()));

        loadStoreLogo();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Reset Password  Page", this);
    }

    /**
     * Retries with the email now in the field, whatever tag the dialog passes.
     */
    @Override
    public void onRetry(String source) {
        resetPassword(emailEditText.getText().toString());
    }
}
