/*
 * Shows a non-cancelable confirm-or-decline dialog and records a confirmation under one PrefsStore
 * boolean, which shouldShow reads. Callers check shouldShow, create an instance, set a listener
 * and call show.
 */
package app.shop.addons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import app.core.data.prefs.PrefsStore;

import com.qualaro.phulkari.R;

/**
 * The age gate of the store: a dialog the customer must confirm before entering. A confirmation
 * is remembered, so the gate is shown until the customer once confirms.
 */
public class AgeVerifier {

    /**
     * This one key is written by the confirm button and read by shouldShow.
     */
    private static final String CONFIRMED_KEY = "age_verified";

    public interface AgeVerifierListener {
        void onDeclined();

        void onConfirmed();
    }

    private final Activity activity;
    private final Context context;
    private AgeVerifierListener listener;

    private AgeVerifier(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public static AgeVerifier create(Activity activity, Context context) {
        return new AgeVerifier(activity, context);
    }

    public static boolean shouldShow() {
        return !PrefsStore.getBoolean(CONFIRMED_KEY);
    }

    public void setListener(AgeVerifierListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The activity hosts the dialog, while the context only supplies its strings;
        // setCancelable(false) means the dialog can be left only through a button.
        new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.models_age_title))
                .setMessage(context.getString(R.string.models_age_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.models_age_confirm), (dialog, which) -> {
                    // The flag is stored before the listener runs, so code reacting to onConfirmed
                    // already sees shouldShow return false.
                    PrefsStore.putBoolean(CONFIRMED_KEY, true);
                    if (listener != null) {
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(context.getString(R.string.models_age_decline), (dialog, which) -> {
                    // Declining stores nothing, so the gate appears again the next time shouldShow
                    // is checked.
                    if (listener != null) {
                        listener.onDeclined();
                    }
                })
                .show();
    }
}
