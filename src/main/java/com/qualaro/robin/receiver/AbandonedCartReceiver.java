package com.qualaro.robin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualaro.robin.service.AbandonedCartService;

/**
 * Runs the abandoned-cart check: each broadcast starts AbandonedCartService, which decides from
 * the cart, the store flag and the reminder count whether to notify.
 */
public class AbandonedCartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AbandonedCartService.class));
    }
}
