/*
 * Handles a fired alarm on the IntentService worker thread, after LanlerixAlarmReceiver starts it
 * while holding a wake lock. The alarm is shown in the running app only if three things hold: the
 * screen is not locked, the app's process is in the foreground, and the application reports the
 * map activity as displayed. In that case it turns the display on and posts an ALARM event. In
 * every other case it posts a notification with sound and vibration that opens the map activity.
 * Both paths end with completeWakefulIntent, which releases the receiver's wake lock.
 */
package de.lanlerix.alarm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.ui.startup.StartupActivity;

import java.util.List;

public class AlarmSchedulingService extends IntentService
{
    public static final String TAG = "AlarmSchedulingService";

    /**
     * A fixed id means each new alarm notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 197643;

    public AlarmSchedulingService()
    {
        super("AlarmSchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i(TAG, "received intent " + intent);

        if (this.isLanlerixAppRunningAndMainActivityIsShown())
        {
            this.wakeupDisplay();
            LanlerixEventPoster2.postSimpleEvent(LanlerixEvent.ALARM);
        }
        else
        {
            sendNotification();
        }
        // Releases the wake lock that startWakefulService took for this intent, so it runs after
        // the display and notification work.
        LanlerixAlarmReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification()
    {
        LanlerixApplication application = (LanlerixApplication) getApplication();

        NotificationCompat.Builder builder = this.createBuilder(application.getFlowState());

        if (builder != null)
        {
            // parent and backstack activity
            Intent resultIntent = new Intent(this, MapActivity2.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing map activity to the top and reuses it,
            // instead of starting a second instance.
            resultIntent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The parent chain declared for StartupActivity goes beneath the map activity, so
            // going back after tapping the notification moves through that chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(StartupActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras on each alarm.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/"
                    + R.raw.flow_alarm);

            builder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);

            builder.setAutoCancel(true);

            // The first value is the delay and the rest alternate on and off in milliseconds: wait
            // 500, then four 500 ms vibrations with 500 ms pauses between them.
            long[] pattern = new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500 };

            builder.setVibrate(pattern);

            builder.setStyle(new NotificationCompat.BigTextStyle());
            
            this.wakeupDisplay();

            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = builder.build();

            nManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private NotificationCompat.Builder createBuilder(FlowState flowState)
    {

        final int smallIconResId = R.drawable.icon;
        final int tickerMsgResId = R.string.notification_ticker_alarm;
        final int titleResId = R.string.notification_title_alarm;
        final int contentTextResId = R.string.notification_text_alarm;

        return new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconResId).setTicker(getString(tickerMsgResId))
                .setContentTitle(getString(titleResId)).setContentText(getString(contentTextResId));
    }

    private void wakeupDisplay()
    {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        
        // FULL_WAKE_LOCK keeps the screen bright, and ACQUIRE_CAUSES_WAKEUP turns it on when the
        // lock is acquired instead of only keeping it on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.FULL_WAKE_LOCK, getString(R.string.app_name));
        
        // The timeout lets the lock release itself after 15 seconds, so no reference to it is
        // kept.
        wakeLock.acquire(15000L);
    }

    private boolean isLanlerixAppRunningAndMainActivityIsShown()
    {
        boolean result = false;

        KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // With the lock screen up, the user cannot see the app, so the result stays false and the
        // notification path is taken.
        boolean isLockScreenDisplayed = kgMgr.inKeyguardRestrictedInputMode();

        if (!isLockScreenDisplayed)
        {
            
            // check if my application is running in foreground
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            // Only a process named after the package counts. The first one found in the foreground
            // decides the result, and if there is none the result stays false.
            for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos)
            {
                if (getApplicationContext().getPackageName().equals(runningAppProcessInfo.processName)
                        && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningAppProcessInfo.importance)
                {
                    LanlerixApplication application = (LanlerixApplication) getApplication();
                    result = application.isMapActivityDisplayed();
                    break;
                }
            }
        }

        return result;
    }
}
