/*
 * Each test offers a lot through the backend that expires five seconds ahead, shows the map again
 * with AppRun.mapAgain (true for the on-map cases, false for the away cases), and waits past the
 * expiry. It then fires the scheduled alarm and checks the dialog, notification, flow state or
 * alarm that follows. offerEndingSoon must run before timeIsUp, because it sets the lot and
 * expires fields that timeIsUp and the assertions read. The preferences instance from setUp is
 * shared with the app, so flow-state checks see what the app stored.
 */
package de.lanlerix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.LanlerixPreferences;

/** When the deal's time is up the alarm asks the server on the map, or notifies away from it. */
@RunWith(RobolectricTestRunner.class)
public class DealAlarmTest {

    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences object the app writes its flow state and community lot to, so assertions
     * read the app's own state.
     */
    private LanlerixPreferences prefs;
    private String lot;
    /**
     * Epoch milliseconds of the lot's expiry, kept so timeIsUp can sleep until just past it.
     */
    private long expires;

    @Before
    public void setUp() {
        prefs = LanlerixPreferences.getInstance(app);
    }

    /** A user whose spot, offered on the server, is up in 5 s. */
    private void offerEndingSoon() throws Exception {
        AppRun.account("alarm");
        AppRun.startup();
        // Five seconds ahead keeps the wait short while still leaving the alarm in the future when
        // it is scheduled.
        expires = System.currentTimeMillis() + 5000;
        // Posts the lot with this user's token and keeps the id from the JSON answer for later buy
        // and cancel calls.
        lot = new ObjectMapper().readTree(AppRun.call("POST", "/lot", AppRun.token(), "{\"loc\":{\"lat\":52.5227,\"lon\":13.405},\"radius\":20,\"expires\":"
                + expires + "}")).path("id").asText();
    }

    /** Waits until the lot's time is up on the server, then AlarmManager fires the alarm set for it. */
    private void timeIsUp() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The app must schedule the alarm exactly at the stored lot's expiry, not at some offset
        // from it.
        assertEquals(prefs.readCommunityLot().getExpires().getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // Sleeps until 100 ms after expiry, clamped at zero; e.g. if 200 ms have passed since the
        // offer, expires - now + 100 = 4800 + 100 = 4900 ms.
        Thread.sleep(Math.max(0, expires - System.currentTimeMillis() + 100));
        AppRun.fireAlarm();
    }

    /**
     * Polls through StandIn.waitFor with a limit of 10 until a dialog with the message's text
     * exists; AppRun.dialog failing with an AssertionError counts as not shown yet, so the poll
     * continues instead of failing.
     */
    private void shown(int messageId) throws Exception {
        StandIn.waitFor(app.getString(messageId), 10, () -> {
            try {
                return AppRun.dialog(app.getString(messageId)) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    @Test
    public void onTheMapAnOfferNobodyBoughtTellsNoConsumerFoundAndReturnsToTheCar() throws Exception {
        offerEndingSoon();
        AppRun.mapAgain(true);
        assertEquals(FlowState.OFFERED_LOT, prefs.getFlowState());

        // Nobody bought the lot, so the expired offer ends with the no-consumer message and the
        // flow goes back to SEARCH_CAR.
        timeIsUp();

        shown(R.string.provider_no_consumer_found);
        assertEquals(FlowState.SEARCH_CAR, prefs.getFlowState());
    }

    @Test
    public void onTheMapABoughtLotTellsTheConsumerDidNotArriveInTime() throws Exception {
        offerEndingSoon();
        // The buy happens before the map opens, so the map comes up in CONSUMER_FOUND; after
        // expiry the state is left there and only the message changes.
        AppRun.buyWithCar(lot, "{\"make\":\"Smart\",\"model\":\"fortwo\"}", 52.53, 13.41);
        AppRun.mapAgain(true);
        assertEquals(FlowState.CONSUMER_FOUND, prefs.getFlowState());

        timeIsUp();

        shown(R.string.provider_consumer_not_in_given_time);
        assertEquals(FlowState.CONSUMER_FOUND, prefs.getFlowState());
    }

    @Test
    public void awayFromTheMapTheAlarmNotifiesAndItsTapOpensTheMap() throws Exception {
        offerEndingSoon();
        AppRun.mapAgain(false);

        timeIsUp();

        // Runs work posted to the main thread so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmSchedulingService.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notification_title_alarm), n.extras.getString(Notification.EXTRA_TITLE));
        // The sound is the raw flow_alarm resource addressed by package name and resource id.
        assertEquals("android.resource://de.lanlerix/" + R.raw.flow_alarm, n.sound.toString());
        // A pending intent may hold several intents; the last one is the screen the tap opens.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MapActivity2.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        // Notifying alone leaves the flow state at OFFERED_LOT.
        assertEquals(FlowState.OFFERED_LOT, prefs.getFlowState());
    }

    @Test
    public void anAlarmLeftByAnEndedProcessIsCancelledWhenTheNextFindsTheDealOver() throws Exception {
        offerEndingSoon();
        String consumer = AppRun.buyWithCar(lot, "{\"make\":\"Smart\",\"model\":\"fortwo\"}", 52.53, 13.41);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Destroys the map activity so no screen is left, while the alarm it scheduled must still
        // be pending.
        AppRun.controller(AppRun.mapAgain(false)).pause().stop().destroy();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // the process ends, its listeners with it; the system keeps the alarm; the consumer cancels meanwhile
        ReflectionHelpers.<java.util.List<?>>getField(app, "flowStateChangeListeners").clear();
        // After the process restart and the consumer's cancel, reopening the map must find the
        // deal over, move to SEARCH_CAR and remove the leftover alarm.
        AppRun.freshProcess();
        AppRun.call("POST", "/lot/" + lot + "/cancel", consumer, "{\"systemInitiated\":false}");
        AppRun.mapAgain(false);

        assertEquals(FlowState.SEARCH_CAR, prefs.getFlowState());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
