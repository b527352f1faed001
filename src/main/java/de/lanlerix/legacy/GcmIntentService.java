/*
 * Turns each GCM push delivered by GcmBroadcastReceiver into an in-app broadcast or a system
 * notification. Only regular messages with non-empty extras are acted on; send errors and
 * server-side deletions are just logged. If the app's process is in the foreground, the lock
 * screen is not showing and the stored "activity" preference names MapActivity, the extras are
 * re-sent locally under Constants.NOTIFICATION_ACTION, which MapActivity's receiver listens for.
 * Otherwise the "loc-key" extra is mapped to a GcmMessageType, a matching FlowState may be saved
 * to preferences, and a notification that opens MapActivity is posted.
 */
package de.lanlerix.legacy;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.lanlerix.R;
import de.lanlerix.gcm.GcmBroadcastReceiver;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.gcm.PaymentData;
import de.lanlerix.gcm.PaymentNote;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.startup.StartupActivity;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.JsonMapperUtil;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver})
 * holds a partial wake lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake lock. Each message becomes
 * either an in-app broadcast to MapActivity or a system notification.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    /**
     * The name passed to IntentService labels its worker thread, so intents are handled one at a
     * time, off the main thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent " + intent);
        // Assumes the intent carries extras; the emptiness check below is the only guard on them.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
              /*
               * Filter messages based on message type. Since it is likely that GCM will be
               * extended in the future with new message types, just ignore any message types you're
               * not interested in, or that you don't recognize.
               */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.w(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
                // The foreground path still wakes the screen, so a message is visible even if the
                // display was off.
                if (isLanlerixAppRunningAndMainActivityIsShown()) {
                    wakeupDisplay();
                    Intent broadcastIntent = new Intent(Constants.NOTIFICATION_ACTION);
                    // The local broadcast carries the raw GCM extras unchanged, so MapActivity's
                    // receiver reads "loc-key" and the JSON payload exactly as the server sent
                    // them.
                    broadcastIntent.putExtras(extras);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                } else {
                    // Any case where the map is not in front, including a locked screen, ends up
                    // as a system notification.
                    send(extras);
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Turns the screen on through a full wake lock tagged with the app name. The 15000 ms timeout
     * releases it on its own, so no release call is needed.
     */
    private void wakeupDisplay() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        int flags = PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager.WakeLock wl = pm.newWakeLock(flags, getString(R.string.app_name));
        wl.acquire(15000);
    }

    /**
     * Returns false at once while the keyguard restricts input. Otherwise it finds the first
     * process named after this package with foreground importance, and then checks that the
     * "activity" preference equals "MapActivity". MapActivity removes that key when its window
     * detaches, so a background or finished map gives false.
     */
    private boolean isLanlerixAppRunningAndMainActivityIsShown() {
        boolean result = false;
        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLockScreenDisplayed = kgMgr.inKeyguardRestrictedInputMode();
        if (!isLockScreenDisplayed) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                if (getApplicationContext().getPackageName().equals(runningAppProcessInfo.processName) &&
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningAppProcessInfo.importance) {
                    LanlerixPreferences preferences = LanlerixPreferences.getInstance(getApplicationContext());
                    String activity = preferences.getString("activity", "");
                    result = MapActivity.class.getSimpleName().equals(activity);
                    // Only the first matching process is checked.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Non-payment types take their ticker, title and text resource ids straight from the enum.
     * PAYMENT messages must parse into PaymentData and carry a note known to PaymentNote; if
     * either fails, null is returned and send posts nothing.
     */
    private NotificationCompat.Builder createBuilder(GcmMessageType type, Bundle extras) {
        int tickerId;
        int title;
        int text;

        if (type != GcmMessageType.PAYMENT) {
            tickerId = type.getTickerMessageId();
            title = type.getTitleId();
            text = type.getTextId();
        } else {
            PaymentData paymentData = JsonMapperUtil.fromBundle(extras, PaymentData.class);
            if (paymentData == null) {
                return null;
            }
            PaymentNote paymentNote = PaymentNote.fromKey(paymentData.getNote());
            if (paymentNote == null) {
                Log.w(TAG, "unexpected payment note " + paymentData.getNote());
                return null;
            }

            tickerId = paymentNote.getTickerMessageId();
            title = paymentNote.getTitleId();
            text = paymentNote.getTextId();
        }

        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setTicker(getString(tickerId))
                .setContentTitle(getString(title))
                .setContentText(getString(text));
    }

    /**
     * A missing or unknown "loc-key" is logged and dropped. The flow state is saved before the
     * builder is made, so it is stored even when createBuilder returns null.
     */
    private void send(Bundle extras) {
        String locKey = extras.getString("loc-key");
        GcmMessageType gcmMessageType = GcmMessageType.fromKey(locKey);
        if (gcmMessageType == null) {
            Log.w(TAG, "unexpected gcm message type " + extras);
        } else {

            changeFlowState(gcmMessageType);

            NotificationCompat.Builder mBuilder = createBuilder(gcmMessageType, extras);
            if (mBuilder != null) {
                Intent resultIntent = new Intent(this, MapActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The back stack is StartupActivity's parent chain plus MapActivity. Pressing back
                // from the opened map walks that chain instead of leaving the app.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(StartupActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // notification and replaces its extras each time.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);
                Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/2131165184");
                mBuilder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
                // Auto-cancel removes the notification when it is tapped. MapActivity.onResume
                // also clears all notifications.
                mBuilder.setAutoCancel(true);
                // Android reads this pattern as alternating wait and vibrate times, starting with
                // a wait. Nine entries of 500 ms give four 500 ms pulses.
                mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
                mBuilder.setStyle(new NotificationCompat.BigTextStyle());

                wakeupDisplay();

                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // The enum ordinal is the notification id, so a new message of the same type
                // replaces the earlier notification instead of adding another.
                mNotifyMgr.notify(gcmMessageType.ordinal(), mBuilder.build());
            }
        }
    }

    /**
     * Only four message types map to a FlowState. For PAYMENT or any other type, flowState stays
     * null and nothing is written.
     */
    private void changeFlowState(GcmMessageType gcmMessageType) {
        FlowState flowState = null;
        switch (gcmMessageType) {
            case CANCELED_BY_CONSUMER:
                flowState = FlowState.CANCELED_BY_CONSUMER;
                break;
            case CANCELED_BY_PROVIDER:
                flowState = FlowState.CANCELED_BY_PROVIDER;
                break;
            case LOTBOUGHT:
                flowState = FlowState.CONSUMER_FOUND;
                break;
            case APPROACH:
                flowState = FlowState.CONSUMER_IS_NEARBY;
                break;
        }
        if (flowState != null) {
            LanlerixPreferences preferences = LanlerixPreferences.getInstance(getApplicationContext());
            // The state is stored as the String.valueOf text of the enum under the key
            // "flowState".
            preferences.storeString("flowState", String.valueOf(flowState));
        }
    }

}
