/*
 * Applies the reply of a zip-code calendar lookup to its PickupWidget owner. On success, while the
 * owner's checkout method is DELIVERY, it hides progress, shows the result views, marks the zip
 * valid and stores the returned calendar. On error it marks the zip invalid and shows the message
 * in a popup. The views and the busy flag come from the constructor, and the flag is set back to
 * false once a reply has been handled.
 */
package app.telrivel;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.network.ApiCallback;

import com.qualaro.phulkari.R;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.PopupDialogs;

import java.util.concurrent.atomic.AtomicReference;

class CalendarResponseHandler implements ApiCallback<TelrivelClient.PickupCalendar> {
    final PickupWidget owner;
    final LinearLayout container;
    final FrameLayout resultFrame;
    final EditText zipInput;
    /**
     * Raw AtomicReference used as a boolean guard; both callbacks store false in it at the end of
     * their work.
     */
    final AtomicReference busyFlag;

    CalendarResponseHandler(PickupWidget owner, LinearLayout container
        , FrameLayout resultFrame, EditText zipInput
        , final AtomicReference busyFlag) {
        this.owner = owner;
        this.container = container;
        this.resultFrame = resultFrame;
        this.zipInput = zipInput;
        this.busyFlag = busyFlag;
    }

    @Override
    public void onSuccess(TelrivelClient.PickupCalendar item) {
        try {
            // A reply that comes after the shopper left local delivery is dropped; a pickup
            // calendar request clears the progress itself.
            if (this.owner.checkoutMethod != PickupWidget.DELIVERY) {
                if (this.owner.checkoutMethod != PickupWidget.PICKUP) this.owner.hideProgress();
                busyFlag.set(false);
                return;
            }
            this.owner.hideProgress();
            // resultVisible picks between showing the container and GONE, which also removes it
            // from layout.
            if(this.owner.resultVisible) {
                this.container.setVisibility(View.VISIBLE);
            } else {
                this.container.setVisibility(View.GONE);
            }

            this.owner.zipValid = true;

            // The success popup appears only when the translation key has non-empty text, so with
            // no translation a valid zip is accepted silently.
            if (LanguageManager.translate("static_key_telrivel_zipcode_valid_message").length() > 0) {
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(this.owner.activity, "", LanguageManager.translateOrDefault("static_key_telrivel_zipcode_valid_message", this.owner.context.getString(R.string.telrivel_valid_zipcode_message)));
            }

            // The result frame is revealed whichever way the container went.
            this.resultFrame.setVisibility(View.VISIBLE);
            this.owner.calendar = item;

            this.zipInput.clearFocus();

            busyFlag.set(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        try {
            this.owner.hideProgress();
            this.zipInput.clearFocus();

            // zipValid is cleared on every error, even if an earlier lookup had set it true.
            this.owner.zipValid = false;

            PopupDialogs popupDialogs = new PopupDialogs();
            // The server's message is shown unchanged. Only the "generic" marker is swapped, for
            // the error translation when one is set, else for the local string.
            if (error.equals("generic")) {
                error = LanguageManager.translateOrDefault("static_key_telrivel_zipcode_error_message", this.owner.context.getString(R.string.generic_long_error_message));
            }

            popupDialogs.showBasicPopup(this.owner.activity, "", error);
            busyFlag.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
