/*
 * Robolectric tests of the application object: launch counting, the string config and the
 * preferences, the activity list, socket messages reaching the local game server, the capped event
 * log, and the start gate that opens BaseActivity. The gate tests call resourcesLoading, set the
 * two network answers, then move the main looper's clock to run the delayed checks. actType is a
 * static field, so it is reset to empty after every test.
 */
package com.peldevo.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.peldevo.xyz.base.BaseActivity;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final BaseApplicatioin app = BaseApplicatioin.mPetsApplication;

    @After
    public void resetActType() {
        BaseApplicatioin.actType = "";
    }

    @Test
    public void launchesAreCountedAndConfigFilled() {
        // A first launch leaves startCount at 1; calling onCreate again counts one more launch and
        // takes it to 2.
        assertEquals("1", app.getSharePreference("startCount"));
        assertEquals("all_free", app.getAppKeyValue("AType"));
        app.onCreate();
        assertEquals("2", app.getSharePreference("startCount"));
    }

    @Test
    public void appConfigKeepsNullValuesAndSyncsOnlyForTypeB() {
        // A null key is refused and reads back as empty. A null value is stored but reads back as
        // an empty string, the same as a key that was never set.
        assertFalse(app.setAppKeyValue(null, "x"));
        assertEquals("", app.getAppKeyValue(null));
        assertTrue(app.setAppKeyValue("uc_addr", null));
        assertEquals("", app.getAppKeyValue("uc_addr"));
        assertEquals("", app.getAppKeyValue("missing"));

        // While actType is empty nothing is sent to native. Once it is B, syncAppConfig sends
        // appconfigSet JSON that holds the support version and AType.
        app.syncAppConfig();
        assertNull(Engine.toNative("appconfigSet"));
        BaseApplicatioin.actType = "B";
        app.syncAppConfig();
        String sent = Engine.toNative("appconfigSet");
        assertTrue(sent, sent.contains("\"appConfigSupportVer\":\"1\"") && sent.contains("\"AType\":\"all_free\""));
    }

    @Test
    public void preferencesDropEmptyKeysAndNullValues() {
        // An empty key and a null value are both ignored, so neither read finds anything until a
        // real value is saved.
        app.saveToSharePreference("", "x");
        app.saveToSharePreference("name", null);
        assertNull(app.getSharePreference(""));
        assertNull(app.getSharePreference("name"));
        app.saveToSharePreference("name", "v");
        assertEquals("v", app.getSharePreference("name"));
    }

    @Test
    public void activityListHoldsEachOnceAndFinishesAll() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        int size = BaseApplicatioin.mActivityList.size();
        // Null is not added, and a second add of the same activity is ignored, so the list grows
        // by exactly one.
        BaseApplicatioin.addActivity(null);
        BaseApplicatioin.addActivity(activity);
        BaseApplicatioin.addActivity(activity);
        assertEquals(size + 1, BaseApplicatioin.mActivityList.size());

        // RemoveAllActivity must finish every listed activity; removeActivity then takes the
        // finished one out of the list.
        BaseApplicatioin.RemoveAllActivity();
        assertTrue(activity.isFinishing());
        BaseApplicatioin.removeActivity(activity);
        assertFalse(BaseApplicatioin.mActivityList.contains(activity));
    }

    @Test
    public void socketMessagesReachTheGameServerAsLines() throws Exception {
        GameServer server = new GameServer(39510, 0, new File("."));
        try {
            // The null message sends nothing, so exactly two lines arrive, in sending order, each
            // recorded by the server with a socket prefix.
            app.requestWork("{\"cmd\":1}");
            app.requestWork(null);
            app.requestWork("second");
            Engine.until(() -> server.received.size() == 2);
            assertEquals(Arrays.asList("socket {\"cmd\":1}", "socket second"), server.received);
        } finally {
            server.stop();
        }
    }

    @Test
    public void eventLogGivesTheNewestTenNewestFirst() {
        // Thirteen events are added, but only the ten newest, e12 down to e3, come back, newest
        // first, each ended by a newline.
        for (int i = 0; i < 13; i++) {
            app.addNewEvent("e" + i);
        }
        assertEquals("e12\ne11\ne10\ne9\ne8\ne7\ne6\ne5\ne4\ne3\n", app.getNewEvent());
    }

    private Intent started() {
        // Each call takes the next started activity off the list, so a second call right after
        // returns null unless another start happened.
        return shadowOf(app).getNextStartedActivity();
    }

    private void checkAfter(int seconds) {
        // Moves the main looper's clock on by whole seconds, so the start gate's delayed checks
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the gate and waits for requestApp's answer, then sets the network answer. */
    private void gate(boolean isFive, boolean isSix) throws Exception {
        // m_nAppStatus leaves 0 once requestApp has answered; it is 2 if isFive was already set
        // and 1 otherwise.
        app.resourcesLoading();
        Engine.until(() -> app.m_nAppStatus != 0);
        assertEquals(app.isFive ? 2 : 1, app.m_nAppStatus);
        app.isFive = isFive;
        app.isSix = isSix;
    }

    @Test
    public void startGateOpensTheGameOnceWhenBothChecksPass() throws Exception {
        app.resourcesLoading();
        gate(true, true);
        checkAfter(1);
        assertTrue(app.m_bConnect);
        assertEquals(BaseActivity.class.getName(), started().getComponent().getClassName());
        // Two resourcesLoading calls before the checks still lead to only one start.
        assertNull(started());

        // Once the connection is made, a further resourcesLoading opens BaseActivity at once, with
        // no delayed checks needed.
        app.resourcesLoading();
        assertEquals(BaseActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void startGateStopsAfterElevenChecks() throws Exception {
        // With isSix false through eleven seconds of checks the gate gives up, so turning isSix on
        // later and waiting five more seconds starts nothing.
        gate(true, false);
        checkAfter(11);
        app.isSix = true;
        checkAfter(5);
        assertNull(started());
        assertFalse(app.m_bConnect);
    }

    @Test
    public void startGateWithAttributionWaitsForOrganicStatusTwo() throws Exception {
        // With attribution on, passing both checks is not enough: nothing starts while
        // m_nOrganicStatus is 1, and the next check after it turns 2 opens the game.
        app.isEnableAly = true;
        app.m_nOrganicStatus = 1;
        gate(true, true);
        checkAfter(2);
        assertNull(started());
        app.m_nOrganicStatus = 2;
        checkAfter(1);
        assertTrue(app.m_bConnect);
        assertEquals(BaseActivity.class.getName(), started().getComponent().getClassName());
    }
}
