/*
 * Switches the Google Map's gestures, controls and camera between a navigation layout and a normal
 * layout, following the application's flow state. The constructor applies the layout for the
 * current flow state first and only then registers with the application for flow state changes.
 * Later changes redo the layout only when the navigation-view flag flips. Both layouts clear the
 * map and animate the camera through one shared callback, which posts "mapRendered" whether the
 * animation finishes or is canceled. close only unregisters the listener and leaves the map
 * settings as they are.
 */
package de.lanlerix.ui.map;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.animation.MapAnimator;

public class MapUISettingsFlowChangeListener implements
		FlowStateChangeListener {

	private static final String TAG = "MapUISettingsFlowChangeListener";
	private LanlerixApplication app;
	/**
	 * Stays null until the first handleFlowState call; null means no layout has been applied yet.
	 */
	private FlowState currentFlowState;
	private GoogleMap map;
	/**
	 * Posts "mapRendered" on both finish and cancel, so listeners hear it even when a newer camera
	 * move interrupts the animation.
	 */
	private GoogleMap.CancelableCallback cancelableCallback;
	private LocationProvider locationProvider;

	public MapUISettingsFlowChangeListener(GoogleMap map,
			LanlerixApplication app, LocationProvider locationProvider) {
		this.map = map;
		this.app = app;
		this.locationProvider = locationProvider;
		this.cancelableCallback = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				LanlerixEventPoster2.postSimpleMapEvent("mapRendered");
			}

			@Override
			public void onCancel() {
				LanlerixEventPoster2.postSimpleMapEvent("mapRendered");
			}
		};
		// The callback is set first, so the initial camera also posts "mapRendered".
		this.handleFlowState(app.getFlowState());
		app.registerFlowStateChangeListener(this);
	}

	@Override
	public void onFlowStateChange(FlowState flowState) {
		this.handleFlowState(flowState);
	}

	@Override
	public int getPriorityOfFlowChangeListener() {
		return 500;
	}

	/**
	 * On the first call the navigation flag alone picks the layout. Later calls compare the old
	 * and new flag: normal to navigation runs initNavigationMode, navigation to normal runs
	 * initNormalMode, and an unchanged flag only stores the new state.
	 */
	private void handleFlowState(FlowState flowState) {
		if (this.currentFlowState == null) {
			if (flowState.isUseNavigationView()) {
				this.initNavigationMode();
			} else {
				this.initNormalMode();
			}
		} else {
			if (!this.currentFlowState.isUseNavigationView()
					&& flowState.isUseNavigationView()) {
				this.initNavigationMode();
			}
			if (this.currentFlowState.isUseNavigationView()
					&& !flowState.isUseNavigationView()) {
				this.initNormalMode();
			}
		}
		this.currentFlowState = flowState;
	}

	private void initNavigationMode() {
		Log.d(TAG, "initNavigationMode");
		// clear removes every marker and overlay on the map, including those drawn by other map
		// managers, before the new layout is applied.
		this.map.clear();
		this.map.setMyLocationEnabled(true);
		UiSettings settings = this.map.getUiSettings();
		settings.setCompassEnabled(false);
		settings.setRotateGesturesEnabled(true);
		settings.setMyLocationButtonEnabled(true);
		// Navigation turns off scroll and zoom gestures so the user cannot pan away, but keeps
		// rotate and tilt gestures.
		settings.setScrollGesturesEnabled(false);
		settings.setZoomControlsEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(false);
		settings.setIndoorLevelPickerEnabled(false);
		// Copies the current target, zoom and bearing and changes only the tilt, to 60 degrees.
		CameraPosition cameraPosition = CameraPosition
				.builder(this.map.getCameraPosition()).tilt(60).build();
		MapAnimator.animateCamera(this.map,
				CameraUpdateFactory.newCameraPosition(cameraPosition),
				this.cancelableCallback);
	}

	private void initNormalMode() {
		Log.d(TAG, "initNormalMode");
		this.map.clear();
		this.map.setMyLocationEnabled(true);
		UiSettings settings = this.map.getUiSettings();
		settings.setCompassEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setMyLocationButtonEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setTiltGesturesEnabled(false);
		settings.setZoomGesturesEnabled(true);
		settings.setIndoorLevelPickerEnabled(false);
		this.zoomForNormalMode();
	}

	private void zoomForNormalMode() {
		// Centers on the last known position from the provider.
		LatLng latLng = this.locationProvider.getLastLatLng();
		if (latLng == null) {
			// no known position yet, keep the center of the visible map
			latLng = this.map.getProjection().getVisibleRegion().latLngBounds
					.getCenter();
		}

		// Resets bearing and tilt to 0, undoing navigation's rotation and 60 degree tilt, and
		// zooms to level 16.
		CameraPosition p = CameraPosition.builder().target(latLng).bearing(0)
				.tilt(0).zoom(16).build();

		MapAnimator.animateCamera(this.map,
				CameraUpdateFactory.newCameraPosition(p), this.cancelableCallback);
	}

	public void close() {
		this.app.unregisterFlowStateChangeListener(this);
	}

}
