/*
 * Keeps one system alarm in step with the application's flow state. While the state has a timer,
 * an alarm is set for the expiry of the stored community lot; otherwise any such alarm is
 * cancelled. The constructor registers with the application and then applies the current state at
 * once, so the alarm is right even before the first change arrives. Scheduling and cancelling
 * build the same request code and receiver intent, which is what lets cancelling find an alarm set
 * earlier.
 */
package de.lanlerix.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.FlowStateChangeListener;

import java.util.Date;

public class AlarmFlowStateChangeListener implements FlowStateChangeListener
{
    public static final String TAG = "AlarmFlowStateChangeListener";

    /**
     * The system matches pending intents by request code and intent, so scheduleAlarm and
     * unscheduleAlarm must use this same value to refer to one alarm.
     */
    private static final int REQUEST_CODE = 182621;

    private LanlerixApplication application;

    private PendingIntent pendingIntent;

    public AlarmFlowStateChangeListener(LanlerixApplication application)
    {
        this.application = application;
        application.registerFlowStateChangeListener(this);

        this.onFlowStateChange(application.getFlowState());
    }

    @Override
    public void onFlowStateChange(FlowState flowState)
    {
        if (flowState.isWithTimer())
        {
            CommunityLot communityLot = application.getPreferences().readCommunityLot();
            scheduleAlarm(communityLot.getExpires());
        }
        else
        {
            unscheduleAlarm();
        }
    }

    @Override
    public int getPriorityOfFlowChangeListener()
    {
        return 5500;
    }

    private synchronized void scheduleAlarm(Date alarmDate)
    {
        Log.d(TAG, "scheduling alarm, date = " + alarmDate);
        Context context = application.getApplicationContext();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, LanlerixAlarmReceiver.class);
        // The same request code and intent give the same system pending intent, and setting an
        // alarm for it replaces any alarm already set, so a second call moves the alarm instead of
        // adding another.
        pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // RTC takes wall-clock milliseconds and does not wake a sleeping device; the broadcast
        // comes when the device next wakes.
        am.set(AlarmManager.RTC, alarmDate.getTime(), pendingIntent);
    }

    private synchronized void unscheduleAlarm()
    {
        Log.d(TAG, "unscheduling alarm");

        Context context = application.getApplicationContext();

        // pendingIntent is set by scheduleAlarm in this instance; otherwise the system's
        // PendingIntent of the same request code and intent is looked up, so an alarm set by an
        // earlier process is cancelled too. With none, there is nothing to cancel.
        if (pendingIntent == null)
        {
            pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                    new Intent(context, LanlerixAlarmReceiver.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null)
        {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent = null;
        }
    }
}
