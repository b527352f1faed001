/*
 * Checks that one startup leaves two log traces: an EasyTracker hit for the Startup screen view,
 * and a MixpanelAPI line that counts one application start under the device id. Both are found by
 * scanning Robolectric's captured log for the tag.
 */
package de.lanlerix.ui.startup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.lanlerix.AppRun;
import de.lanlerix.utilities.Installation;

/** A screen's start reaches analytics (the GA stand-in) and Mixpanel (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StartupAnalyticsTest {

    @Test
    public void startSendsItsScreenViewAndIdentifiesTheDeviceToMixpanel() throws Exception {
        AppRun.freshProcess();
        AppRun.account("stats");
        AppRun.startup();

        boolean screenView = false;
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("EasyTracker")) {
            // "&t=appview" and "&cd=Startup" are the hit-type and screen-name keys, matched as
            // they appear in the text of the logged field map.
            screenView |= hit.msg.contains("&t=appview") && hit.msg.contains("&cd=Startup");
        }
        assertTrue("a Startup screen view", screenView);
        boolean identified = false;
        String start = Installation.getDeviceId(RuntimeEnvironment.getApplication()) + ": application starts += 1.0";
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("MixpanelAPI")) {
            identified |= hit.msg.equals(start);
        }
        assertTrue("the identified device's start counted", identified);
    }
}
