package de.lanlerix.ui;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.lanlerix.backend.Backend;
import de.lanlerix.ui.map.FlowStateChangeListener;
import de.lanlerix.ui.map.FlowStateChangeListenerComperator;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the flow state and tells the registered listeners of its changes. The state itself lives
 * in the preferences, which other parts of the app also write directly.
 */
public class LanlerixApplication extends Application {

    private static final String TAG = "LanlerixApplication";

    private final CopyOnWriteArrayList<FlowStateChangeListener> flowStateChangeListeners = new CopyOnWriteArrayList<FlowStateChangeListener>();

    private final FlowStateChangeListenerComperator comperator = new FlowStateChangeListenerComperator();

    private Handler mainHandler;

    /**
     * The state last told to the listeners; null until the first change.
     */
    private FlowState announcedFlowState;

    /**
     * The activity that gained window focus last. A window losing focus, for example to one of
     * its own dialogs, keeps it; the next activity gaining focus replaces it.
     */
    private volatile Class<?> lastDisplayedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public LanlerixPreferences getPreferences() {
        return LanlerixPreferences.getInstance(this);
    }

    public Backend getBackend() {
        return Backend.getInstance(this);
    }

    /**
     * Read from the preferences each time, so a state stored there directly is seen at once.
     */
    public FlowState getFlowState() {
        return getPreferences().getFlowState();
    }

    /**
     * Stores the state and, unless it is both the stored state and the state last told already,
     * tells the listeners in ascending priority on the main thread. On the main thread they are
     * told before this returns.
     */
    public void changeFlowState(final FlowState newState) {
        FlowState storedState = getFlowState();
        getPreferences().storeFlowState(newState);
        synchronized (this) {
            if (newState == storedState && newState == announcedFlowState) {
                return;
            }
            announcedFlowState = newState;
        }
        Log.i(TAG, "flow state changes to " + newState);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyFlowStateChangeListeners(newState);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFlowStateChangeListeners(newState);
                }
            });
        }
    }

    private void notifyFlowStateChangeListeners(FlowState state) {
        List<FlowStateChangeListener> listeners = new ArrayList<FlowStateChangeListener>(flowStateChangeListeners);
        Collections.sort(listeners, comperator);
        for (FlowStateChangeListener listener : listeners) {
            // A listener may change the state again; the newer state has then been told to all.
            synchronized (this) {
                if (state != announcedFlowState) {
                    return;
                }
            }
            listener.onFlowStateChange(state);
        }
    }

    /**
     * Registering the same listener again keeps a single entry.
     */
    public void registerFlowStateChangeListener(FlowStateChangeListener listener) {
        flowStateChangeListeners.addIfAbsent(listener);
    }

    public void unregisterFlowStateChangeListener(FlowStateChangeListener listener) {
        flowStateChangeListeners.remove(listener);
    }

    public void updateLastDisplayedActivity(Class<?> activityClass, boolean hasFocus) {
        if (hasFocus) {
            lastDisplayedActivity = activityClass;
        }
    }

    /**
     * True while the map screen is the app's activity in front.
     */
    public boolean isMapActivityDisplayed() {
        return lastDisplayedActivity == MapActivity2.class;
    }
}
