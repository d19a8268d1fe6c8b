/*
 * Shows app-styled modal popups by inflating layout templates into an AlertDialog: one-button
 * message popups, two-button confirm popups, and a single progress dialog. Button taps in the
 * instance popups go to one PopupCallback field, which is read at tap time, so it can be set
 * before or after a popup is shown. showMessage, showAlert, showWarning, showConfirmation and show
 * forward to showBasicPopup, showBasicPopupAndFinish or showOptionPopup. Each show method catches
 * and prints its own exceptions, so a failure never reaches the caller. The progress dialog is
 * static, so showProgress and dismissProgress act on the same dialog from any instance or caller.
 */
package com.qualaro.widget.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;

public class PopupDialogs {

	/**
	 * Shared by every caller of showProgress and dismissProgress. It holds the dialog built on the
	 * context of the showProgress call that created it until a later call replaces it.
	 */
	private static AlertDialog progress_dialog;

	public interface PopupListener{

	}

	public interface PopupCallback{

		void onCancel();

		void onConfirm();

	}

	/**
	 * Shared by every popup opened from this instance, so replacing it also redirects taps from
	 * popups that are already open.
	 */
	private PopupCallback callback;


	public void setPopupListener(PopupListener listener) {
	}

	public void setCallback(PopupCallback popupCallback){
		this.callback = popupCallback;
	}

	public void setPopupCallback(PopupCallback popupCallback){
		setCallback(popupCallback);
	}

	public void showMessage(Activity activity, String title, String message){
		showBasicPopup(activity, title, message);
	}

	public void showAlert(Activity activity, String title, String message){
		showBasicPopup(activity, title, message);
	}

	/**
	 * When finishActivity is true, tapping OK also finishes the activity. See
	 * showBasicPopupAndFinish.
	 */
	public void showAlert(Activity activity, String title, String message, boolean finishActivity){
		showBasicPopupAndFinish(activity, title, message, finishActivity);
	}

	public void showWarning(Activity activity, String title, String message){
		showBasicPopup(activity, title, message);
	}

	public void showWarning(Activity activity, String title, String message, boolean finishActivity){
		showBasicPopupAndFinish(activity, title, message, finishActivity);
	}

	/**
	 * Opens the non-cancelable two-button popup, where OK calls onConfirm and cancel calls
	 * onCancel.
	 */
	public void showConfirmation(Activity activity, String title, String message){
		showOptionPopup(activity, title, message);
	}

	public void show(Activity activity, String title, String message){
		showOptionPopup(activity, title, message);
	}




	/**
	 * Before any showProgress call, progress_dialog is null. The resulting exception is caught and
	 * printed, so the call has no effect.
	 */
	public static void dismissProgress(){
		try{
			if(progress_dialog.isShowing()){
				progress_dialog.dismiss();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other popups, this one stays cancelable, the Builder default. Back or an outside
	 * tap therefore closes it without reaching the callback. Its window is also resized to a 320
	 * dp width.
	 */
	public void showConfirmPopup(Activity activity, String title, String message){
		try {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_popup, null, false);
			TextView title_textview = (FontTextView) layout.findViewById(R.id.popup_title);
			TextView message_textview = (FontTextView) layout.findViewById(R.id.popup_message);
			FrameLayout ok_button = (FrameLayout) layout.findViewById(R.id.ok_button_layout);
			FrameLayout cancel_button = (FrameLayout) layout.findViewById(R.id.cancel_button_layout);
			title_textview.setText(title);
			message_textview.setText(message);

			AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
			alert_dialog_builder.setView(layout);
			final AlertDialog dialog = alert_dialog_builder.create();

			// A fresh LayoutParams with WRAP_CONTENT height lets the dialog take the height of the
			// template rather than a default height.
			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(layout_params);
			dialog.show();
			// The width is applied after show() so that showing the dialog does not replace it.
			// 320 dp is converted to pixels by AppUtils.dpToPx, and the WRAP_CONTENT height is
			// passed along unchanged.
			dialog.getWindow().setLayout(AppUtils.dpToPx(320.0), layout_params.height);

			// Each button dismisses the dialog before notifying the callback. A callback that
			// opens another popup therefore does not leave this one on screen.
			cancel_button.setOnClickListener(v -> {
				dialog.dismiss();
				callback.onCancel();
			});

			ok_button.setOnClickListener(v -> {
				dialog.dismiss();
				callback.onConfirm();
			});

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A two-button popup that cannot be cancelled, so the user must tap OK or cancel. The callback
	 * is null-checked, so this popup also works when no callback was set.
	 */
	public void showOptionPopup(Activity activity, String title, String message) {
		try {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_popup, null, false);
			TextView title_textview = (FontTextView) layout.findViewById(R.id.popup_title);
			TextView message_textview = (FontTextView) layout.findViewById(R.id.popup_message);
			FrameLayout ok_button = (FrameLayout) layout.findViewById(R.id.ok_button_layout);
			FrameLayout cancel_button = (FrameLayout) layout.findViewById(R.id.cancel_button_layout);

			AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
			alert_dialog_builder.setView(layout);
			alert_dialog_builder.setCancelable(false);
			final Dialog dialog = alert_dialog_builder.create();
			dialog.show();

			// An empty title hides the title view, so only the message remains visible.
			if (title.length() == 0)
				title_textview.setVisibility(View.GONE);


			title_textview.setText(title);
			message_textview.setText(message);

			ok_button.setOnClickListener(v -> {
				dialog.dismiss();
				if (callback != null)
					callback.onConfirm();
			});

			cancel_button.setOnClickListener(v -> {
				dialog.dismiss();
				if (callback != null)
					callback.onCancel();
			});

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	// The progress dialog is reused while it is showing
	public static void showProgress(Context activity){
		// A call made while the dialog is showing reuses it. Otherwise a new dialog is built
		// on the context passed in.
		try {
			if (progress_dialog == null || !progress_dialog.isShowing()) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.template_progress_popup, null, false);
				AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
				alert_dialog_builder.setView(layout);
				alert_dialog_builder.setCancelable(false);
				progress_dialog = alert_dialog_builder.create();
			}
			// Calling show() on a dialog that is already showing leaves it as it is. Repeated
			// showProgress calls therefore never stack dialogs, and one dismissProgress closes it.
			progress_dialog.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * When loginnext is true, OK finishes the activity after dismissing the dialog and before
	 * onConfirm runs. The callback therefore runs while the activity is already finishing.
	 */
	public void showBasicPopupAndFinish(Activity activity, String title, String message, boolean loginnext){
		try {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_basic_popup, null, false);
			TextView title_textview = (FontTextView) layout.findViewById(R.id.popup_title);
			TextView message_textview = (FontTextView) layout.findViewById(R.id.popup_message);
			LinearLayout ok_button = (LinearLayout) layout.findViewById(R.id.ok_button);

			AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
			alert_dialog_builder.setView(layout);
			alert_dialog_builder.setCancelable(false);
			final Dialog dialog = alert_dialog_builder.create();
			dialog.show();

			title_textview.setText(title);
			// The text is set before the check, so an empty title is still assigned and then
			// hidden.
			if(title.length() == 0)
				title_textview.setVisibility(View.GONE);
			
			message_textview.setText(message);

			ok_button.setOnClickListener(v -> {
				dialog.dismiss();
				if(loginnext)
					activity.finish();

				if (callback != null)
					callback.onConfirm();
			});

		} catch (Exception e){
			e.printStackTrace();
		}
	}

		/**
		 * A one-button popup that cannot be cancelled, used by showMessage and the three-argument
		 * showAlert and showWarning. OK dismisses it and calls onConfirm when a callback is set.
		 */
		public void showBasicPopup(Activity activity, String title, String message) {
		try {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_basic_popup, null, false);
			TextView title_textview = (FontTextView) layout.findViewById(R.id.popup_title);
			TextView message_textview = (FontTextView) layout.findViewById(R.id.popup_message);
			LinearLayout ok_button = (LinearLayout) layout.findViewById(R.id.ok_button);

			AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
			alert_dialog_builder.setView(layout);
			alert_dialog_builder.setCancelable(false);
			final Dialog dialog = alert_dialog_builder.create();
			dialog.show();

			if (title.length() == 0)
				title_textview.setVisibility(View.GONE);
			
			title_textview.setText(title);
			message_textview.setText(message);

			ok_button.setOnClickListener(v -> {
				dialog.dismiss();
				if (callback != null)
					callback.onConfirm();
			});

		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
