/*
 * Background job that reminds the user of items left in the shopping cart. onHandleIntent reads
 * the cart from the local database, newest first. If the cart has items, it may call
 * showCartNotification, which builds a high-priority notification that opens CartActivity. A
 * stored counter and a stored flag in AppConstants decide whether a reminder is shown. The counter
 * goes up on every run that finds a non-empty cart.
 */
package com.qualaro.robin.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.model.Product2;
import app.core.data.db.DatabaseHelper;
import app.core.data.db.CartRepository;

import com.qualaro.robin.activity.CartActivity;

import com.qualaro.phulkari.R;

import java.util.ArrayList;
import java.util.List;

public class AbandonedCartService extends IntentService {

    public AbandonedCartService() {
        super("AbandonedCartService");
    }

    /**
     * The message argument is not read; the text is built from the cart size instead.
     */
    private void showCartNotification(String message, List<Product2> cartItems) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, CartActivity.class);
        try {
            Log.i("Extras", String.valueOf(cartItems.size()));
            cartItems.get(0).getProductID();
            // Records the most recent cart item before the notification is built, so it is set for
            // CartActivity when the notification is tapped.
            FeatureFlags.setSelectedProduct(cartItems.get(0));
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // With 2 items the text reads "You have 2 items remaining in your" followed by the app
            // name and the rest of the sentence.
            String notificationString = "You have " + cartItems.size() + " items remaining in your " + getResources().getString(R.string.app_name) + " cart. Click here to complete the purchase before the items go out of stock.";
            // On API 26 and later a builder tied to a channel id needs that channel to exist.
            // Creating a channel that already exists does nothing, so repeated runs are harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.createNotificationChannel(new NotificationChannel("cart_reminder", "Cart reminders", NotificationManager.IMPORTANCE_HIGH));
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "cart_reminder");
            mBuilder.setSmallIcon(com.qualaro.phulkari.R.mipmap.ic_launcher);
            mBuilder.setNumber(cartItems.size());
            mBuilder.setColor(getResources().getColor(com.qualaro.phulkari.R.color.primary_color));
            mBuilder.setPriority(1);
            mBuilder.setContentTitle("Your shopping cart misses you");
            mBuilder.setAutoCancel(true);
            mBuilder.setTicker("Your shopping cart misses you");
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notificationString);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentText(notificationString);
            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // The fixed id 1 makes each new reminder replace the previous one instead of stacking.
            mNotificationManager.notify(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        // check if the database is opened
        if (dbHelper.isOpen()) {
            List<Product2> cartItems = new ArrayList<>();
            // The "ORDER BY timestamp DESC" suffix puts the newest item at index 0.
            cartItems = CartRepository.getCartItems(dbHelper, " ORDER BY timestamp DESC");
            if (cartItems.size() > 0) {
                Product2 firstItem = cartItems.get(0);
                // A reminder shows only while fewer than 3 have been counted and the flag equals
                // 1. With counts 0, 1 and 2 it can show; from 3 on it never does.
                if (AppConstants.getNotificationCount(getApplicationContext()) < 3) {
                    if (AppConstants.getNotificationFlag(getApplicationContext()) == 1) {
                        showCartNotification("", cartItems);
                    }
                }
                // The count goes up even when no notification was shown, for example when the flag
                // is off. Three runs with a non-empty cart are therefore enough to stop all later
                // reminders.
                AppConstants.setNotificationCount(getApplicationContext(), AppConstants.getNotificationCount(getApplicationContext()) + 1);
            }
        }
    }
}
