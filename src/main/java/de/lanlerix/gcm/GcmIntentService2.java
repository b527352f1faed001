/*
 * Handles GCM intents passed on by GcmBroadcastReceiver on the IntentService worker thread, then
 * releases that receiver's wake lock. Only regular messages with non-empty extras are acted on. If
 * no lock screen is up and the app process is in the foreground showing its map activity, the
 * screen is woken and the extras are posted as a GCM event. Otherwise the "loc-key" extra selects
 * a GcmMessageType, which may update the stored flow state and chooses the notification texts.
 * Info messages are also saved to preferences, payment messages take their texts from PaymentNote,
 * and tapping the notification opens StartupActivity.
 */
package de.lanlerix.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.startup.StartupActivity;
import de.lanlerix.utilities.JsonMapperUtil;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.List;

public class GcmIntentService2 extends IntentService {

    private static final String TAG = "GcmIntentService";

    public GcmIntentService2() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.i(TAG, "onHandleIntent " + intent);
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        // The getMessageType() intent parameter must be the intent you received in
        // your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors and server-side deletions are only logged; no notification or event
                // results.
                Log.w(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());

                // Foreground delivery posts an event with the raw extras instead of a system
                // notification, so flow state and info messages are not stored on this path.
                if (isLanlerixAppRunningAndMainActivityIsShown()) {
                    // is running and in foreground - wake up the display
                    wakeupDisplay();
                    LanlerixEventPoster2.postEvent(LanlerixEvent.GCM, extras);
                } else {
                    sendNotification(extras);
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void wakeupDisplay() {
        PowerManager pManager = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE));
        @SuppressWarnings("deprecation")
        WakeLock wakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                getString(R.string.app_name));
        // The 15000 ms timeout releases the lock by itself after 15 s, so no release call is
        // needed; the full wake lock with ACQUIRE_CAUSES_WAKEUP switches the screen on.
        wakeLock.acquire(15000);
    }

    /**
     * True only when no keyguard is shown, the process named after the package has foreground
     * importance, and LanlerixApplication reports its map activity as displayed; every other case,
     * including no matching process entry, yields false.
     */
    private boolean isLanlerixAppRunningAndMainActivityIsShown() {
        // ask the keyguard whether the lock screen is shown
        final KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        final boolean isLockScreenDisplayed = kgMgr.inKeyguardRestrictedInputMode();

        if (!isLockScreenDisplayed) {

            // if we know the activity then ask if the activity is in front
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (final RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                // Only the process whose name equals the package name is considered.
                if (getApplicationContext().getPackageName().equals(runningAppProcessInfo.processName)) {
                    if (RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningAppProcessInfo.importance) {
                        LanlerixApplication app = (LanlerixApplication) getApplication();
                        return app.isMapActivityDisplayed();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns null when a payment payload cannot be parsed or carries an unknown note, and
     * sendNotification then posts nothing.
     */
    private NotificationCompat.Builder createBuilder(final GcmMessageType gcmMessageType, final Bundle extras) {
        final String title;
        final String ticker;
        final String text;

        // INFO and PAYMENT carry resource id 0 in GcmMessageType, so they need their own branches;
        // getString(0) would throw Resources.NotFoundException.
        if (gcmMessageType == GcmMessageType.INFO) {
            final InfoMessage message = JsonMapperUtil.fromBundle(extras, InfoMessage.class);
            LanlerixPreferences pref = LanlerixPreferences.getInstance(getApplicationContext());
            // The info message is saved here, on the notification path only, before the
            // notification is built.
            pref.addMessage(message);

            // A missing ticker or title falls back to a generic string resource; the body text is
            // used as sent.
            ticker = null == message.getTicker() ? getString(R.string.notification_ticker_info_message) : message
                    .getTicker();
            title = null == message.getTitle() ? getString(R.string.notification_title_info_message) : message
                    .getTitle();
            text = message.getMessage();
        } else {

            final int tickerMessageId;
            final int titleId;
            final int textId;

            if (gcmMessageType != GcmMessageType.PAYMENT) {
                tickerMessageId = gcmMessageType.getTickerMessageId();
                titleId = gcmMessageType.getTitleId();
                textId = gcmMessageType.getTextId();
            } else {
                final PaymentData paymentData = JsonMapperUtil.fromBundle(extras, PaymentData.class);
                if (null == paymentData) {
                    return null;
                }
                // The payload's note string, for example "LotHarvest", picks the PaymentNote whose
                // resources supply all three texts.
                final PaymentNote paymentNote = PaymentNote.fromKey(paymentData.getNote());
                if (null == paymentNote) {
                    Log.w(TAG, "unexpected payment note " + paymentData.getNote());
                    return null;
                }

                tickerMessageId = paymentNote.getTickerMessageId();
                titleId = paymentNote.getTitleId();
                textId = paymentNote.getTextId();
            }

            ticker = getString(tickerMessageId);
            title = getString(titleId);
            text = getString(textId);
        }

        return new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setTicker(ticker)
                .setContentTitle(title).setContentText(text);
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(final Bundle extras) {
        // "loc-key" names the message type; an absent or unrecognised key ends here with only a
        // log entry, before any flow state is stored.
        final String messageKey = extras.getString("loc-key");
        final GcmMessageType gcmMessageType = GcmMessageType.fromKey(messageKey);
        if (null == gcmMessageType) {
            Log.w(TAG, "unexpected gcm message type " + extras);
            return;
        }

        // Only the four types handled in changeFlowState update stored state, and only when the
        // message arrives on the notification path.
        changeFlowState(gcmMessageType);

        final NotificationCompat.Builder builder = createBuilder(gcmMessageType, extras);

        if (null == builder) {
            return;
        }

        // creates a new activity, control would return to android otherwise
        Intent resultIntent = new Intent(this, StartupActivity.class);
        // determine how activity will act or react depending if it is up and running already or not
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The parent stack declared for StartupActivity gives it a back stack when it is opened
        // from the notification.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StartupActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent for every
        // notification instead of creating one per message.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        final Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131165184");

        // The sound plays on the notification stream, so the user's notification volume applies.
        builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        // long[] {WAITMS, VIBRATEMS,..]
        // Nine entries alternate wait and vibrate: 500 ms wait, then four 500 ms pulses separated
        // by 500 ms pauses. The final entry is a trailing pause.
        builder.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 });

        builder.setStyle(new NotificationCompat.BigTextStyle());

        // Wakes the screen so the new notification is visible; the lock times out after 15 s.
        wakeupDisplay();

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The type's ordinal is the notification id, so a second message of the same type replaces
        // the first while different types stand side by side; two LOTBOUGHT pushes leave one
        // notification with id 0. Reordering the enum constants changes these ids.
        notificationManager.notify(gcmMessageType.ordinal(), notification);
    }

    /**
     * Maps LOTBOUGHT, APPROACH and the two cancel types to a FlowState and stores it; every other
     * type leaves the stored state as it is. An APPROACH push, key "nearby", stores
     * CONSUMER_IS_NEARBY.
     */
    private void changeFlowState(final GcmMessageType gcmMessageType) {
        final FlowState flowState;

        switch (gcmMessageType) {
        case LOTBOUGHT:
            flowState = FlowState.CONSUMER_FOUND;
            break;

        case APPROACH:
            flowState = FlowState.CONSUMER_IS_NEARBY;
            break;

        case CANCELED_BY_CONSUMER:
            flowState = FlowState.CANCELED_BY_CONSUMER;
            break;

        case CANCELED_BY_PROVIDER:
            flowState = FlowState.CANCELED_BY_PROVIDER;
            break;

        default:
            flowState = null;
        }

        if (null != flowState) {
            final LanlerixPreferences sharedPreferences = LanlerixPreferences.getInstance(getApplicationContext());
            sharedPreferences.storeFlowState(flowState);
        }

    }
}
