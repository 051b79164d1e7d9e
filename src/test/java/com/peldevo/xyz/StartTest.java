package com.peldevo.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peldevo.xyz.base.BaseActivity;
import com.peldevo.xyz.base.WebViewTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityStartsOnTheApplicationFromTheManifest() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplicatioin);
        assertSame(RuntimeEnvironment.getApplication(), BaseApplicatioin.mPetsApplication);
        assertNotNull(activity.mHttpTools);
        assertSame(activity.mWebViewTools, WebViewTools.getInstance());
        assertTrue(BaseApplicatioin.mActivityList.contains(activity));
        assertEquals(71169, BaseApplicatioin.mPetsApplication.getAppVersionCode());
    }
}
