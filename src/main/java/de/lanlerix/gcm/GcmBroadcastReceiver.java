package de.lanlerix.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Hands a received push to GcmIntentService2 under a wake lock. The push intent itself is passed
 * on, since the service reads its extras and message type. The service releases the lock through
 * completeWakefulIntent when it finishes.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received intent " + intent);

        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService2.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
