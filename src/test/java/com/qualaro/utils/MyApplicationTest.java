package com.qualaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.model.AppConstants;

import com.facebook.FacebookSdk;
import com.qualaro.phulkari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the application sets up when the process starts (the push-open handler: SplashScreenRoutingTest). */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void creationLoadsTheSettingsAndSetsUpEveryService() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        assertEquals(app, MyApplication.getInstance());
        assertEquals(app.getString(R.string.setting_base_api_url), AppConstants.BASE_API_URL);
        assertEquals(app.getString(R.string.setting_app_id), AppConstants.APP_ID);
        // the last step of the one setup block: every step before it ran
        assertNotNull(MyApplication.firebaseAnalytics);
    }

    @Test
    public void creationStartsTheFacebookSdkAndLogsTheAppsActivation() {
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.equals("activate")));
    }
}
