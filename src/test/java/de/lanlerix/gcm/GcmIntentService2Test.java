/*
 * Pushes go through the app's broadcast to the receiver, which must start GcmIntentService2. The
 * test then builds that service and calls onHandleIntent directly. Afterwards the tests read the
 * stored flow state, stored messages and notifications, each notification found by its
 * GcmMessageType ordinal. The first two tests create real pushes by offering and buying through
 * the backend and fetch the last push recorded for this device. The others build push extras by
 * hand. setUp starts a fresh process so no state or notification from an earlier test carries
 * over.
 */
package de.lanlerix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.startup.StartupActivity;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.CryptoUtil;
import de.lanlerix.utilities.Installation;
import de.lanlerix.utilities.LanlerixPreferences;

/** While the map is not showing, a push becomes stored state and a notification. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentService2Test {

    private Application app;
    private LanlerixPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = LanlerixPreferences.getInstance(app);
    }

    @Test
    public void lotBoughtPushStoresStateAndNotifiesWithSoundVibrationAndTapToStart() throws Exception {
        AppRun.account("provider");
        AppRun.startup();
        // The provider's token, stored by startup, is needed to offer the lot as this user.
        String token = prefs.getString(Constants.LANLERIX_TOKEN, null);
        String lot = new ObjectMapper().readTree(AppRun.offer(token, AppRun.LAT, AppRun.LON)).get("id").asText();
        // Another user buys the lot, which makes the backend record a lotbought push for this
        // device.
        AppRun.call("POST", "/lot/" + lot + "/buy", AppRun.otherUser("consumer"), position());

        deliver(lastPush("lotbought"));

        assertEquals(FlowState.CONSUMER_FOUND, prefs.getFlowState());
        Notification n = notification(GcmMessageType.LOTBOUGHT);
        assertEquals(app.getString(R.string.notification_title_lotbought), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://de.lanlerix/2131165184", n.sound.toString());
        assertEquals("raw", app.getResources().getResourceTypeName(2131165184));
        assertEquals(9, n.vibrate.length);
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent of the tap is the one that opens, and it starts the app through
        // StartupActivity.
        assertEquals(StartupActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }

    @Test
    public void paymentPushNotifiesAndTheTapRefreshesTheStoredPoints() throws Exception {
        AppRun.account("buyer");
        AppRun.startup();
        // Here another user sells and this user buys, so the payment push comes to this device.
        String lot = new ObjectMapper().readTree(AppRun.offer(AppRun.otherUser("seller"), AppRun.LAT, AppRun.LON)).get("id").asText();
        AppRun.call("POST", "/lot/" + lot + "/buy", prefs.getString(Constants.LANLERIX_TOKEN, null), position());

        deliver(lastPush("payment"));

        Notification n = notification(GcmMessageType.PAYMENT);
        assertEquals(app.getString(R.string.notification_title_payment_lotpayment), n.extras.getString(Notification.EXTRA_TITLE));
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        // setup runs create, start and resume on the StartupActivity opened by the tap, with the
        // tap's intent.
        final StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, tap[tap.length - 1]).setup().get();
        // Waiting until startup opens its next screen ensures the refresh has finished before the
        // stored points are read.
        StandIn.waitFor("startup to move on", 20, () -> shadowOf(startup).peekNextStartedActivity() != null);
        assertEquals(90, prefs.readUser().getPoints());
    }

    @Test
    public void eachLotTypeHasItsOwnNotificationAndOnlyFourStoreAFlowState() throws Exception {
        // PAYMENT and INFO are skipped because their params have a different shape and are covered
        // by their own tests.
        for (GcmMessageType type : GcmMessageType.values()) {
            if (type == GcmMessageType.PAYMENT || type == GcmMessageType.INFO) {
                continue;
            }
            // Resetting to OFFERED_LOT on each pass keeps one type's stored state from leaking
            // into the next check; types that store nothing leave it as it is.
            prefs.storeFlowState(FlowState.OFFERED_LOT);
            // Each push carries a fixed lotId and its own key as messageId.
            deliver(type.getKey(), "{\"lotId\":\"l1\",\"messageId\":\"" + type.getKey() + "\"}");

            Notification n = notification(type);
            assertEquals(app.getString(type.getTickerMessageId()), n.tickerText.toString());
            assertEquals(app.getString(type.getTextId()), n.extras.getString(Notification.EXTRA_TEXT));
            // Only LOTBOUGHT, APPROACH and the two cancel types change the state; every other type
            // must leave OFFERED_LOT.
            FlowState expected = type == GcmMessageType.LOTBOUGHT ? FlowState.CONSUMER_FOUND
                    : type == GcmMessageType.APPROACH ? FlowState.CONSUMER_IS_NEARBY
                    : type == GcmMessageType.CANCELED_BY_CONSUMER ? FlowState.CANCELED_BY_CONSUMER
                    : type == GcmMessageType.CANCELED_BY_PROVIDER ? FlowState.CANCELED_BY_PROVIDER : FlowState.OFFERED_LOT;
            assertEquals(type.name(), expected, prefs.getFlowState());
        }
        // Each type notifies under its own id, so the cancel notification is still present after
        // the later types and can be checked here.
        assertEquals(app.getString(R.string.notification_text_canceled_by_consumer),
                notification(GcmMessageType.CANCELED_BY_CONSUMER).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownPaymentNoteUnknownKeyAndGcmControlMessagesNotifyNothing() throws Exception {
        // A payment with an unknown note, an unknown loc-key and a deleted_messages control
        // message must each produce no notification.
        deliver("payment", "{\"note\":\"Lottery\",\"balance\":500}");
        deliver("promotion", "{}");
        Intent deleted = push("lotbought", "{}").putExtra("message_type", "deleted_messages");
        handle(deleted);

        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        // The flow state is still the SEARCH_FOR_LOTS that this test expects after the fresh
        // process, so none of the three pushes changed it.
        assertEquals(FlowState.SEARCH_FOR_LOTS, prefs.getFlowState());
    }

    @Test
    public void infoPushIsStoredOnceAndNotified() throws Exception {
        // The same info is delivered twice and then one with only a message; the duplicate is
        // stored once, so two messages remain.
        String info = "{\"title\":\"Update\",\"ticker\":\"News\",\"message\":\"New lots in Mitte\"}";
        deliver("info", info);
        deliver("info", info);
        deliver("info", "{\"message\":\"Plain\"}");

        assertEquals(app.getString(R.string.notification_title_info_message),
                notification(GcmMessageType.INFO).extras.getString(Notification.EXTRA_TITLE));
        ListOfMessages stored = prefs.getMessages();
        assertEquals(2, stored.size());
        // The first stored message is the first one delivered.
        assertEquals("News", stored.get(0).getTicker());
    }

    private static String position() {
        // The buy request's position uses the test's coordinates and the current time, with speed
        // and bearing zero.
        return "{\"pos\":{\"loc\":{\"lat\":" + AppRun.LAT + ",\"lon\":" + AppRun.LON + "},\"time\":"
                + System.currentTimeMillis() + ",\"speed\":0,\"bearing\":0}}";
    }

    /** The newest push of this type the stand-in sent to the app's device. */
    private JsonNode lastPush(String locKey) throws Exception {
        // The device key the test builds for the query: "z" followed by the salted MD5 of the
        // installation's device id.
        String device = "z" + CryptoUtil.md5WithSalt(Installation.getDeviceId(app));
        JsonNode found = null;
        // Scans all recorded pushes and keeps the last one whose loc-key matches.
        for (JsonNode p : new ObjectMapper().readTree(AppRun.call("GET", "/standin/pushes?device=" + device, null, null))) {
            if (locKey.equals(p.get("loc-key").asText())) {
                found = p;
            }
        }
        assertNotNull("a " + locKey + " push", found);
        return found;
    }

    private void deliver(JsonNode push) {
        // The push's params field is passed as text, just as a real push carries it in the intent
        // extra.
        deliver(push.get("loc-key").asText(), push.get("params").asText());
    }

    private void deliver(String locKey, String params) {
        handle(push(locKey, params));
    }

    private static Intent push(String locKey, String params) {
        // The receive action and the app's package as category address the app's receiver.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("de.lanlerix")
                .putExtra("loc-key", locKey).putExtra("params", params);
    }

    /** The platform delivers the broadcast; the receiver starts the service, which handles the intent. */
    private void handle(Intent push) {
        // An ordered broadcast is delivered on the main looper, so idling it lets the receiver run
        // and start the service.
        app.sendOrderedBroadcast(push, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService2.class.getName(), started.getComponent().getClassName());
        // The service is built from the started intent and handles it synchronously on the test
        // thread.
        Robolectric.buildIntentService(GcmIntentService2.class, started).create().get().onHandleIntent(started);
        // The receiver must start exactly one service per push.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(GcmMessageType type) {
        // Notifications are looked up by the message type's ordinal, which the app uses as the
        // notification id.
        Notification n = shadowOf(manager()).getNotification(type.ordinal());
        assertNotNull(type.name() + " notification", n);
        return n;
    }
}
