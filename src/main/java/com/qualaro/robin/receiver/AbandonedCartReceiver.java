package com.qualaro.robin.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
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

    /**
     * Schedules the check a day from now, then daily. Setting it again replaces the schedule, so
     * each visit to home moves the next reminder a day past that visit.
     */
    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent check = PendingIntent.getBroadcast(context, 0, new Intent(context, AbandonedCartReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, check);
    }
}
