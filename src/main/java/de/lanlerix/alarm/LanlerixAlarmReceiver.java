/*
 * Receives the alarm broadcast and hands it to AlarmSchedulingService through startWakefulService.
 * That call holds a wake lock until the service calls completeWakefulIntent, so the device stays
 * awake between receiver and service.
 */
package de.lanlerix.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class LanlerixAlarmReceiver extends WakefulBroadcastReceiver
{
    public static final String TAG = "LanlerixAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "received intent " + intent);

        Intent i = new Intent(context, AlarmSchedulingService.class);
        startWakefulService(context, i);
        setResultCode(Activity.RESULT_OK);
    }
}
