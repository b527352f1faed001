/*
 * Shows a progress dialog that the user cannot cancel while waiting for a location, then dismisses
 * it and runs a PostAction. The timer, action, dialog and preferences are static, so only the most
 * recent dialog is tracked and a new show replaces the earlier one. Dismissal comes from whichever
 * happens first: a location event from the EventBus or the 10-second timer. doPostAction is
 * synchronized and clears the dialog field, so the action runs at most once for each show.
 */
package de.lanlerix.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;
import de.lanlerix.R;
import de.lanlerix.event.LanlerixLocationEvent;
import de.lanlerix.location.position.LocationAccuracy;
import de.lanlerix.ui.FlowState;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocationScannerProgressDialog extends ProgressDialog {

    private final static String TAG = "LocationScannerProgressDialog";

    private static Timer mTimer;

    private static PostAction action;

    private static ProgressDialog dialog;

    private static LanlerixPreferences pref;

    public LocationScannerProgressDialog(Context context) {
        super(context);
        // Each new instance overwrites the static preferences read by the event handler.
        pref = LanlerixPreferences.getInstance(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sticky registration delivers a location event posted before the dialog opened
        // straight away.
        registerEventBusIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering stops event delivery to a stopped dialog and releases the bus's reference
        // to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A fine location always dismisses; any location dismisses when the flow state asks only for
     * low accuracy.
     */
    public void onEventMainThread(LanlerixLocationEvent lanlerixEvent) {
        String eventType = lanlerixEvent.getEventType();


        if (LanlerixLocationEvent.LOCATION_FOUND.equals(eventType)) {
            FlowState state = pref.getFlowState();
            if (state.getLocationAccuracy() == LocationAccuracy.LOW) {
                doPostAction();
            }
        } else if (LanlerixLocationEvent.FINE_LOCATION_FOUND.equals(eventType)) {
            doPostAction();
        }
    }


    private void registerEventBusIfNeeded() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /**
     * The timer thread and the main thread can both call this method. Nulling the dialog means
     * later calls skip the dismiss and the action and only cancel the timer.
     */
    private static synchronized void doPostAction() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;

            if (action != null) {
                action.afterAction();
            }
        }
        cancelTimer();
    }

    private static void cancelTimer() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
            }
        } catch (RuntimeException re) {
            Log.w(TAG, re);
        }
    }


    /**
     * Display a modal progress dialog until a location is found or 10 seconds have passed.
     *
     * @param context the parent activity to be attached to
     * @param action  the action to perform when the dialog is dismissed
     * @return the shown dialog
     */
    public static ProgressDialog show(Context context, PostAction action) {
        LocationScannerProgressDialog.action = action;

        // Cancels the previous timeout, so it cannot dismiss the new dialog early.
        cancelTimer();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                doPostAction();
            }
        }, new Date(System.currentTimeMillis() + 10000L));

        dialog = new LocationScannerProgressDialog(context);

        dialog.setTitle(context.getString(R.string.progress_dialog_location_title));
        dialog.setMessage(context.getString(R.string.progress_dialog_location_text));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);

        dialog.show();
        return dialog;
    }

}
