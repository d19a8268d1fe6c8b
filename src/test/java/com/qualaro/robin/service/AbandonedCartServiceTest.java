/*
 * Tests the abandoned-cart reminder along its path: opening home schedules a repeating alarm, the
 * alarm's broadcast reaches AbandonedCartReceiver, which starts AbandonedCartService, and the
 * service posts notification 1 that opens CartActivity. runCheck skips the alarm by calling the
 * receiver directly; handleStartedService then runs the recorded service intent synchronously
 * through Robolectric. The run count read from AppConstants decides when reminders stop.
 */
package com.qualaro.robin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.receiver.AbandonedCartReceiver;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.backend.StandInServer;

/** The abandoned-cart reminder: scheduled from home, run by the alarm's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AbandonedCartServiceTest {

    /**
     * Set in setup after the config has loaded, so every helper works against the configured
     * application.
     */
    private MyApplication app;

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        app = MyApplication.getInstance();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private void addToCart(String productId) {
        // Adds the product through CartRepository with a new DatabaseHelper on the app; addToCart
        // must report true.
        assertTrue(CartRepository.addToCart(ContentSteps.product(productId), new DatabaseHelper(app)));
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** The service the alarm's broadcast started, handling its intent. */
    private void handleStartedService() {
        // Robolectric only records startService, so the started intent is taken from the
        // application shadow and its work is run here with handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AbandonedCartService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AbandonedCartService.class, started).handleIntent();
    }

    private void runCheck() {
        new AbandonedCartReceiver().onReceive(app, new Intent(app, AbandonedCartReceiver.class));
        handleStartedService();
    }

    @Test
    public void homeSchedulesTheDailyCheckAndACartLeftBehindGetsAReminderThatOpensTheCart() throws Exception {
        addToCart("1008");
        ContentSteps.openHome("Notifications");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, check.interval);
        // The alarm repeats daily and fires first no sooner than a day from now, with 60000 ms of
        // slack for time passed since it was scheduled.
        assertTrue(check.triggerAtTime >= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
        alarms.fireAlarm(check);
        // Idling the main looper delivers the fired alarm's broadcast, so the receiver starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        handleStartedService();

        Notification reminder = notifications().getNotification(1);
        assertEquals("Your shopping cart misses you", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT),
                reminder.extras.getString(Notification.EXTRA_TEXT).startsWith("You have 1 items remaining in your Phulkari cart."));
        assertEquals(CartActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderGoesOnAChannelOfTheAppWithAnImmutableIntent() {
        addToCart("1008");
        runCheck();

        Notification reminder = notifications().getNotification(1);
        assertNotNull(manager().getNotificationChannel(reminder.getChannelId()));
        // The channel must exist on the manager and the content PendingIntent must be immutable.
        assertTrue(shadowOf(reminder.contentIntent).isImmutable());
    }

    @Test
    public void remindersNeedACartAndTheStoreFlagAndStopAfterTheThirdCountedRun() {
        // An empty cart posts nothing and leaves the count at 0, so such runs are not counted.
        runCheck();
        assertEquals(0, notifications().size());
        assertEquals(0, AppConstants.getNotificationCount(app));

        addToCart("1007");
        FeatureFlags.abandonedCartEnabled = false;
        // With the flag off, a run with a cart is counted (1) but posts nothing.
        runCheck();
        assertEquals(0, notifications().size());
        assertEquals(1, AppConstants.getNotificationCount(app));

        FeatureFlags.abandonedCartEnabled = true;
        // Runs with counts 2 and 3 each post reminder 1, cancelled in between so the next post can
        // be seen; the run reaching count 4 posts nothing, so reminders stop after the third
        // counted run.
        runCheck();
        assertEquals(1, notifications().size());
        manager().cancelAll();
        runCheck();
        assertEquals(1, notifications().size());
        manager().cancelAll();
        runCheck();
        assertNull(notifications().getNotification(1));
        assertEquals(4, AppConstants.getNotificationCount(app));
    }
}
