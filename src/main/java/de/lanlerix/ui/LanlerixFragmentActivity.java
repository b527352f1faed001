/*
 * Base activity that gives each screen the app-wide preferences, backend and application objects,
 * reports screen views and events to Google Analytics through EasyTracker, and passes window focus
 * changes on to the application. The protected fields and their getters stay null until
 * super.onCreate has run, so a subclass must call it before using them.
 */
package de.lanlerix.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import de.lanlerix.backend.Backend;
import de.lanlerix.utilities.EventTracker;
import de.lanlerix.utilities.LanlerixPreferences;

/**
 * Base of the app's activities. The fields are set in onCreate before a subclass continues, and
 * each screen is reported to analytics under getScreenName.
 */
public abstract class LanlerixFragmentActivity extends SherlockFragmentActivity implements EventTracker {

    protected LanlerixPreferences preferences;

    protected Backend backend;

    protected LanlerixApplication lanlerixApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application object is a LanlerixApplication; any other class makes
        // it throw ClassCastException.
        lanlerixApplication = (LanlerixApplication) getApplication();
        preferences = lanlerixApplication.getPreferences();
        backend = lanlerixApplication.getBackend();
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // The screen name is set on the tracker before the view hit is built, so the hit goes out
        // under this screen's name, and it stays set for later hits such as those from trackEvent.
        easyTracker.set(Fields.SCREEN_NAME, getScreenName());
        easyTracker.send(MapBuilder.createAppView().build());
        // Paired with activityStop in onStop so that EasyTracker can tell when the app's
        // activities start and stop.
        easyTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Lets the application tell whether the map screen is in front.
        lanlerixApplication.updateLastDisplayedActivity(getClass(), hasFocus);
    }

    public LanlerixApplication getLanlerixApplication() {
        return lanlerixApplication;
    }

    public LanlerixPreferences getPreferences() {
        return preferences;
    }

    public Backend getBackend() {
        return backend;
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        // The value argument is null, so an event carries only category, action and label and no
        // number.
        EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, label, null).build());
    }

    /**
     * The name under which the screen is reported.
     */
    protected abstract String getScreenName();
}
