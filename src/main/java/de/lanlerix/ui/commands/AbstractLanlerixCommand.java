/*
 * Base for map commands. execute copies the fragment's collaborators (application, preferences,
 * backend, location provider, map managers) into protected fields, then passes the event to the
 * subclass's executeInternal. The helpers below all go through those fields, so they only work
 * once execute has run. CommandFactory builds a fresh instance for each event, so these fields are
 * never shared between events.
 */
package de.lanlerix.ui.commands;

import android.content.Context;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;

import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.CarsOnMapManager;
import de.lanlerix.ui.map.LotsOnMapManager;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.ui.map.MapCallbackHandler2;
import de.lanlerix.ui.map.NewLanlerixMapFragment2;
import de.lanlerix.utilities.LanlerixPreferences;

public abstract class AbstractLanlerixCommand implements LanlerixCommand {

	protected LanlerixApplication app;
	protected LocationProvider locationProvider;
	protected Backend backend;
	protected LanlerixPreferences pref;
	protected MapCallbackHandler2 mapCallbackHandler;
	protected NewLanlerixMapFragment2 fragment;
	protected CarsOnMapManager carsOnMapManager;
	protected LotsOnMapManager lotsOnMapManager;

	/**
	 * The fields are filled before the activity check, so they are set even when executeInternal
	 * is skipped.
	 */
	@Override
	public void execute(NewLanlerixMapFragment2 fragment, AbstractLanlerixEvent event) {
		this.fragment = fragment;
		this.app = fragment.getApp();
		this.pref = app.getPreferences();
		this.mapCallbackHandler = fragment.getMapCallbackHandler();
		this.backend = app.getBackend();
		this.locationProvider = fragment.getLocationScanner();
		this.lotsOnMapManager = fragment.getLotsOnMapManager();
		this.carsOnMapManager = fragment.getCarsOnMapManager();
		
		SherlockFragmentActivity sherlockActivity = fragment.getSherlockActivity();
		// A detached fragment (null activity) or a finishing activity drops the event silently.
		// executeInternal therefore does not start dialogs or requests for a screen that is going
		// away.
		if(sherlockActivity != null && !sherlockActivity.isFinishing()) {
			executeInternal(event);
		}
	}

	protected abstract void executeInternal(AbstractLanlerixEvent event);

	protected BackendErrorListener getDefaultListener(int progressTitle, int progressMessage) {
		return fragment.getDefaultListener(progressTitle, progressMessage);
	}

	protected void showProgressDialog(int titleId, int messageId) {
		fragment.showProgressDialog(titleId, messageId);
	}

	protected void hideProgressDialog(int titleId, int messageId) {
		fragment.hideProgressDialog(titleId, messageId);
	}

	/**
	 * Returns null while the fragment has no activity. A host activity of another type makes the
	 * cast throw ClassCastException.
	 */
	protected MapActivity2 getMapActivity() {
		return (MapActivity2) fragment.getSherlockActivity();
	}

	protected void trackEvent(String category, String action, String label) {
		MapActivity2 mapActivity = getMapActivity();
		if (mapActivity != null) {
			mapActivity.trackEvent(category, action, label);
		}
	}

	protected void showLongToast(int stringResourceId) {
		Toast.makeText(getApplicationContext(), stringResourceId, Toast.LENGTH_LONG).show();
	}

	/**
	 * This and showSpacesAndLots both clear the stored community lot and parking space. They
	 * differ only in the flow state they switch to.
	 */
	protected void enterSearchMyCarMode() {
		app.getPreferences().removeCommunityLot();
		app.getPreferences().removeParkingSpace();
		app.changeFlowState(FlowState.SEARCH_CAR);
	}

	protected void showSpacesAndLots() {
		app.getPreferences().removeCommunityLot();
		app.getPreferences().removeParkingSpace();
		app.changeFlowState(FlowState.SEARCH_FOR_LOTS);
	}

	protected GoogleMap getMap() {
		return fragment.getMap();
	}

	protected Context getApplicationContext() {
		return app.getApplicationContext();
	}

	protected String getString(int resourceId) {
		return getApplicationContext().getString(resourceId);
	}

}
