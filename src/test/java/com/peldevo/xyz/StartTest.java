/*
 * Checks that BaseActivity starts on the application named in the manifest, with its helpers set
 * up, the activity listed, and version and channel read from the app. It also checks that an
 * AppsFlyer event is passed on with no values.
 */
package com.peldevo.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peldevo.xyz.base.BaseActivity;
import com.peldevo.xyz.base.WebViewTools;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityStartsOnTheApplicationFromTheManifest() {
        BaseActivity activity = Engine.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplicatioin);
        BaseApplicatioin app = BaseApplicatioin.mPetsApplication;
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(activity.mHttpTools);
        // The activity's web-view helper is expected to be the same object that
        // WebViewTools.getInstance returns.
        assertSame(activity.mWebViewTools, WebViewTools.getInstance());
        assertTrue(BaseApplicatioin.mActivityList.contains(activity));
        assertEquals(71169, app.getAppVersionCode());
        assertEquals("7.1.1.6.9", app.getAppVersionName());
        assertEquals("LB2LK", app.getChannel());
    }

    @Test
    public void attributionEventsGoToAppsFlyer() {
        Engine.start().register_appsflyer_event("login");
        // Logged as the event name followed by null for the missing values.
        assertEquals(Arrays.asList("login null"), Engine.heard("AppsFlyerLib"));
    }
}
