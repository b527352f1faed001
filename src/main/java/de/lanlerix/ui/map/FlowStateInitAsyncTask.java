/*
 * Waits in the background until the location provider is connected at the accuracy a flow state
 * requires, and notifies a listener when the wait starts and when it ends. onPreExecute and
 * onPostExecute call the listener around doInBackground, which polls once per second. The result
 * is an empty string on success or when no location is needed, and "All Done!" when polling runs
 * out.
 */
package de.lanlerix.ui.map;

import android.os.AsyncTask;
import android.util.Log;

import de.lanlerix.location.position.LocationAccuracy;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;

public class FlowStateInitAsyncTask extends AsyncTask<FlowState, Integer, String> {

    private static final String TAG = "FlowStateInitAsyncTask";

    private final FlowStateInitAsyncTaskListener listener;
    private final LocationProvider locationProvider;

    public FlowStateInitAsyncTask(FlowStateInitAsyncTaskListener listener, LocationProvider locationProvider) {
        this.listener = listener;
        this.locationProvider = locationProvider;
    }


    @Override
    protected void onPreExecute() {
        this.listener.onTaskStarted();
    }

    @Override
    protected String doInBackground(FlowState... flowStates) {


        // Only the first state passed to execute() is used.
        FlowState f = flowStates[0];
        if (f.getLocationAccuracy() != LocationAccuracy.NO_LOCATION) {
            int rep;
            // LOW accuracy allows up to 5 one-second polls; any other accuracy allows up to 10.
            if (f.getLocationAccuracy() == LocationAccuracy.LOW) {
                rep = 5;
            } else {
                rep = 10;
            }
            for (int i = 1; i <= rep; i++) {
                Log.d(TAG, "AsyncTask runs: " + i);
                if (this.locationProvider.isConnected(f.getLocationAccuracy())) {
                    Log.d(TAG, "AsyncTask returns: " + f.getLocationAccuracy());
                    return "";
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and polling continues with the next attempt.
                    Log.w(TAG, e);
                }

            }

            Log.d(TAG, "AsyncTask no result");

            return "All Done!";
        }

        Log.d(TAG, "AsyncTask NO_LOCATION");
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskFinished(result);
    }

    public interface FlowStateInitAsyncTaskListener {

        public void onTaskFinished(String result);

        public void onTaskStarted();
    }
}
