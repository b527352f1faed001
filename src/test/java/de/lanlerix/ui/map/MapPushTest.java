/*
 * Tests what MapActivity2 does with push messages that AppRun.deliverPush hands to the app. With
 * the map focused and in front, a Here2Minutes push becomes an alert dialog and plays the horn.
 * The same push turns into a notification when the screen is locked, when the app process is in
 * the background, or when another screen has focus. The notification id is the message type's
 * ordinal. Info pushes are stored in the preferences until their dialog is confirmed. Payment
 * pushes refresh the points badge, which opens BillingActivity.
 */
package de.lanlerix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.ui.billing.BillingActivity;
import de.lanlerix.utilities.LanlerixPreferences;

/** With the map in front, a push becomes an in-app event; the info dialog; the points badge. */
@RunWith(RobolectricTestRunner.class)
public class MapPushTest {

    /**
     * JUnit applies this rule around every test method.
     */
    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new user's map, in front (it has the window focus). */
    private static MapActivity2 mapInFront() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        AppRun.controller(map).windowFocusChanged(true);
        return map;
    }

    /** The map's sound pool, its horn loaded. */
    private static SoundPool hornLoaded(MapActivity2 map) {
        // Reaches the map's private sound manager and then its sound pool by reflection.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "soundManager"), "soundPool");
        // Fires the pool's load-complete callback for the horn, so the app sees the sound ready
        // before any push plays it.
        shadowOf(pool).notifyResourceLoaded(R.raw.horn, true);
        return pool;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushIsAnInAppEventOnlyWhileTheMapIsInFrontOtherwiseANotification() throws Exception {
        MapActivity2 map = mapInFront();
        SoundPool sounds = hornLoaded(map);
        String here = "{\"lotId\":\"l1\",\"messageId\":\"Here2Minutes\"}";
        // The expected notification id is the message type's ordinal, so the check looks up
        // exactly this push's notification.
        int id = GcmMessageType.HERE2MINUTES.ordinal();

        // Delivered with the map in front: one dialog with the Here2Minutes text, one horn
        // playback and no notification.
        AppRun.deliverPush("Here2Minutes", here);
        Dialog inApp = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_text_here2minutes), shadowOf((AlertDialog) inApp).getMessage().toString());
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.horn).size());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Restricted input mode is the locked-screen signal. It is switched off again so the later
        // cases test their own condition only.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        AppRun.deliverPush("Here2Minutes", here);
        assertNotNull("screen locked", shadowOf(notifications()).getNotification(id));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);

        notifications().cancelAll();
        // A process list holding only this package at cached importance marks the app as
        // backgrounded. The original list is copied first and put back at the end of the case.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>(activities.getRunningAppProcesses());
        shadowOf(activities).setProcesses(Collections.singletonList(background));
        AppRun.deliverPush("Here2Minutes", here);
        assertNotNull("app in the background", shadowOf(notifications()).getNotification(id));
        shadowOf(activities).setProcesses(running);

        notifications().cancelAll();
        // The map is paused and the badge opens BillingActivity, which takes the focus. The push
        // must then go to the notification bar.
        AppRun.controller(map).pause();
        map.findViewById(R.id.points_text).performClick();
        BillingActivity points = AppRun.open(BillingActivity.class, shadowOf(map).getNextStartedActivity());
        AppRun.controller(points).windowFocusChanged(true);
        AppRun.deliverPush("Here2Minutes", here);
        assertNotNull("another screen in front", shadowOf(notifications()).getNotification(id));

        // None of the three non-front deliveries may add a dialog or play the horn, so the first
        // dialog is still the latest and the horn count is still 1.
        assertSame("no dialog but the first", inApp, ShadowDialog.getLatestDialog());
        assertEquals("no horn but the first", 1, shadowOf(sounds).getResourcePlaybacks(R.raw.horn).size());
    }

    @Test
    public void infoPushOnTheMapShowsTheMessageAndOkRemovesIt() throws Exception {
        mapInFront();
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(app);

        // The info payload carries title, ticker and message. The dialog shows the title and
        // message, the message is stored first in the preferences, and no notification is posted.
        AppRun.deliverPush("info", "{\"title\":\"Update\",\"ticker\":\"News\",\"message\":\"New lots in Mitte\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("New lots in Mitte", shadowOf(dialog).getMessage().toString());
        assertEquals("New lots in Mitte", prefs.getMessages().get(0).getMessage());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // OK must remove the stored message. The idle lets the click's posted work run before the
        // check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getMessages().isEmpty());
    }

    @Test
    public void paymentPushOnTheMapSetsBadgeAndStoredPointsWithoutHornAndTheBadgeOpensThePoints() throws Exception {
        MapActivity2 map = mapInFront();
        SoundPool sounds = hornLoaded(map);
        // Another user offers a lot at this user's position and this user buys it, so the points
        // drop on the backend.
        String lot = new ObjectMapper().readTree(AppRun.offer(AppRun.otherUser("seller"), AppRun.LAT, AppRun.LON)).path("id").asText();
        AppRun.call("POST", "/lot/" + lot + "/buy", AppRun.token(), "{\"pos\":{\"loc\":{\"lat\":" + AppRun.LAT + ",\"lon\":" + AppRun.LON + "}}}");
        TextView badge = (TextView) map.findViewById(R.id.points_text);
        // The badge text is read before the push, to compare the points afterwards.
        String before = badge.getText().toString();

        // A payment push with no payload must update the badge to the points now stored for the
        // user. The count must be lower than before, with no horn and no notification.
        AppRun.deliverPush("payment");
        int points = LanlerixPreferences.getInstance(app).readUser().getPoints();
        assertEquals(String.valueOf(points), badge.getText().toString());
        assertTrue(before + " -> " + points, points < Integer.parseInt(before));
        assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.horn).isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The badge opens BillingActivity, which must show the same points as the badge.
        badge.performClick();
        BillingActivity screen = AppRun.open(BillingActivity.class, shadowOf(map).getNextStartedActivity());
        assertEquals(String.valueOf(points), ((TextView) screen.findViewById(R.id.billing_points)).getText().toString());
    }
}
