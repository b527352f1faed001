// Stand-in for the Mixpanel analytics client (an analytics service): keeps one instance per token and logs what the app reports.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the real client, nothing is sent to Mixpanel: track, flush, increment and
 * initPushHandling only log, and getInstance ignores the context.
 */
public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<String, MixpanelAPI>();

    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName) {
        Log.i(TAG, "track " + eventName);
    }

    public void flush() {
        Log.i(TAG, "flush");
    }

    public People getPeople() {
        return people;
    }

    /** The profile of the identified user. */
    public static class People {

        private String distinctId;

        public void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        public void initPushHandling(String senderId) {
            Log.i(TAG, "push handling for sender " + senderId);
        }

        public void increment(String property, double by) {
            Log.i(TAG, distinctId + ": " + property + " += " + by);
        }
    }
}
