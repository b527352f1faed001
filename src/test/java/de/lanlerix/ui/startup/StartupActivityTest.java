/*
 * Drives the startup screen through three cases and checks where it leads. A new account ends up
 * registered with a token, 100 points and "no" ads bought, then goes through the tutorial to the
 * map. An account that has already started once goes straight to the map and takes up the lot it
 * offered as its flow state. Without any AppRun.account call, an error dialog shows and no token
 * is stored. Results are read from LanlerixPreferences and from backend calls made through AppRun.
 */
package de.lanlerix.ui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.CryptoUtil;
import de.lanlerix.utilities.Installation;
import de.lanlerix.utilities.LanlerixPreferences;

/** The start resolves the user and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Each test runs inside the setup AppRun.process() provides; the third test calls no
     * AppRun.account and expects the no-account error.
     */
    @Rule
    public final TestRule process = AppRun.process();

    @Test
    public void newDeviceRegistersThenTutorialThenMap() throws Exception {
        AppRun.account("new");
        // The returned Intent is read as the screen that startup opens next.
        Intent next = AppRun.startup();

        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
        String token = prefs.getString(Constants.LANLERIX_TOKEN, null);
        // The user record should carry the device id as "z" plus its salted MD5, matched as a
        // quoted JSON string in the GET /user answer.
        String device = "z" + CryptoUtil.md5WithSalt(Installation.getDeviceId(RuntimeEnvironment.getApplication()));
        // The call is authorized with the token that registration stored.
        assertTrue(AppRun.call("GET", "/user", token, null).contains("\"" + device + "\""));
        assertEquals(100, prefs.readUser().getPoints());
        assertEquals("no", prefs.getString(LanlerixPreferences.KEY_ADS_BOUGHT, null));

        TutorialActivity tutorial = AppRun.open(TutorialActivity.class, next);
        // Clicking done must start the map and finish the tutorial.
        tutorial.findViewById(R.id.tutorial_done).performClick();
        assertEquals(MapActivity2.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void registeredDeviceReadsUserAndMergesOpenLotIntoFlowState() throws Exception {
        AppRun.account("again");
        // This first start registers the account, so the start below is a returning device.
        AppRun.startup();
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The offer's answer text is kept so the stored lot id can be found in it later.
        String lot = AppRun.offer(prefs.getString(Constants.LANLERIX_TOKEN, null), AppRun.LAT, AppRun.LON);
        // With the stored user gone, the next start must read the user again; the non-null check
        // below proves it was written back.
        prefs.remove("user");

        Intent next = AppRun.startup();

        assertEquals(MapActivity2.class.getName(), next.getComponent().getClassName());
        assertNotNull(prefs.readUser());
        assertEquals(FlowState.OFFERED_LOT, prefs.getFlowState());
        // The lot id now stored appears quoted in the offer's answer, so it is the same lot.
        assertTrue(lot.contains("\"" + prefs.getLotId() + "\""));
    }

    @Test
    public void withoutGoogleAccountErrorDialogShowsAndStartupStays() throws Exception {
        final StartupActivity startup = AppRun.open(StartupActivity.class, null);
        // The test polls for the dialog instead of checking at once, with 10 as the limit passed
        // to waitFor.
        StandIn.waitFor("error dialog", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(startup.getString(R.string.error_no_google_account), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(startup).getNextStartedActivity());
        assertFalse(startup.isFinishing());
        // No token stored means registration never ran.
        assertFalse(LanlerixPreferences.getInstance(startup).contains(Constants.LANLERIX_TOKEN));
    }
}
