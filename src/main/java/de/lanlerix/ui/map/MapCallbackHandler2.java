/*
 * Listens to the Google map and to location updates and turns them into events for the rest of the
 * app, deciding by the current flow state. The constructor registers itself as the map's listeners
 * and as a flow state listener, then keeps the state it is told about. For the first three seconds
 * every location fix recenters the camera; later the camera follows the user only while the
 * my-location button is disabled, and moving the camera more than half a screen centimeter away
 * enables the button again, which stops following. Camera changes also trigger map data refreshes
 * unless the visible area still lies inside the window loaded last.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.javadocmd.simplelatlng.window.CircularWindow;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import de.lanlerix.R;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.location.position.LocationAccuracy;
import de.lanlerix.location.position.LocationCallback;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.animation.MapAnimator;
import de.lanlerix.ui.map.navigation.Navigator;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.LanlerixPreferences;

public class MapCallbackHandler2 implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapLongClickListener, LocationCallback, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnCameraChangeListener, OnMarkerClickDownstreamListener, FlowStateChangeListener {

	/**
	 * Deadline in milliseconds; the constructor sets it three seconds ahead, and location fixes
	 * before it recenter the camera.
	 */
	private long recenterUntil = Long.MAX_VALUE;
	/**
	 * Screen pixels per centimeter, from the horizontal dpi divided by 2.54; at 320 dpi this is
	 * about 126 pixels.
	 */
	private final double oneCentimeterForDisplayMetrics;
	private boolean firstMapRequest = true;
	private Navigator navigator;
	private FlowState flowState;
	private final GoogleMap map;
	/**
	 * Reference point for the screen distances; it starts at the saved camera target or at a
	 * fallback position from resources and is not null after the constructor.
	 */
	private LatLng lastLocationUpdate;
	/**
	 * Circular area covered by the last refresh, used to skip refreshes while the view stays
	 * inside it.
	 */
	private CircularWindow lastWindow;

	public MapCallbackHandler2(LanlerixApplication application, GoogleMap map, Context context) {
		Log.i("MapCallbackHandler", "create handler, flow state " + application.getFlowState());
		this.flowState = application.getFlowState();
		this.map = map;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		oneCentimeterForDisplayMetrics = metrics.xdpi / 2.54f;

		recenterUntil = System.currentTimeMillis() + 3000;

		initListener();
		application.registerFlowStateChangeListener(this);

		LanlerixPreferences pref = LanlerixPreferences.getInstance(application.getApplicationContext());
		// The saved camera data seeds the reference point so the first distance check in
		// onCameraChange has a value.
		Pair<LatLng, Float> pair = pref.getCameraPositionData();

		if (pair == null) {
			this.lastLocationUpdate = new LatLng(Double.parseDouble(context.getString(R.string.map_fallback_lat)), Double.parseDouble(context.getString(R.string.map_fallback_lon)));
		} else {
			this.lastLocationUpdate = pair.first;
		}
	}

	/**
	 * Registers this object for each map callback it handles and resets the info window adapter to
	 * the map's default.
	 */
	private void initListener() {
		map.setOnMarkerDragListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMyLocationButtonClickListener(this);
		map.setOnMapLongClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setInfoWindowAdapter(null);
	}

	@Override
	public void onFlowStateChange(FlowState newState) {
		this.flowState = newState;
		// In SEARCH_FOR_LOTS the listeners are left as they are; in any other state they are
		// installed again.
		if (flowState != FlowState.SEARCH_FOR_LOTS) {
			initListener();
		}
	}

	@Override
	public int getPriorityOfFlowChangeListener() {
		return 900;
	}

	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
		Log.d("MARKER", "clicked point " + clusterPoint);
		// Only a single-point cluster in SEARCH_FOR_LOTS opens a dialog, chosen by the type of the
		// point's tag; true is returned only after posting such an event.
		if (flowState == FlowState.SEARCH_FOR_LOTS && clusterPoint != null && clusterPoint.size() == 1) {
			Object tag = clusterPoint.getPointAtOffset(0).getTag();
			if (tag instanceof ParkingSpace) {
				LanlerixEventPoster2.postParcelableEvent("open_parking_space_dialog", (ParkingSpace) tag);
				return true;
			} else if (tag instanceof CommunityLotInfo) {
				LanlerixEventPoster2.postParcelableEvent("open_community_lot_dialog", (CommunityLotInfo) tag);
				return true;
			} else if(tag instanceof EphemeralLot) {
				LanlerixEventPoster2.postParcelableEvent("open_ephemeral_lot_dialog", (EphemeralLot) tag);
				return true;
			}
		}

		// Clusters of several points, unknown tags and other flow states fall through here.
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Log.d("MARKER", "clicked");
		if (flowState == FlowState.COMMUNITY_LOT_RECOMMENDED) {
			LanlerixEventPoster2.postSimpleEvent("rec_community_marker_clicked");
		}
		if (flowState == FlowState.SEARCH_FOR_LOTS) {

		}
		if (flowState == FlowState.CONSUMER_FOUND) {
			LanlerixEventPoster2.postMarkerEvent("open_consumer_details_dialog", marker);
		}
		// Always false, so the map's default marker handling still runs after the event is posted.
		return false;
	}

	/**
	 * Depending on the flowState different kind of Dialogs are displayed if the info window was clicked
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Lot-related states open lot navigation details, PARKING_SPACE_CHOSEN opens space
		// details, and the consumer states open the consumer details for the clicked marker; other
		// states do nothing.
		if ((flowState == FlowState.COMMUNITY_LOT_CHOSEN || flowState == FlowState.CANCELED_BY_PROVIDER || flowState == FlowState.I_AM_NEARBY)) {
			LanlerixEventPoster2.postSimpleEvent("show_nav_details_for_community_lot");
		} else if (flowState == FlowState.PARKING_SPACE_CHOSEN) {
			LanlerixEventPoster2.postSimpleEvent("show_nav_details_for_parking_space");
		} else if (flowState == FlowState.CONSUMER_FOUND || flowState == FlowState.CONSUMER_IS_NEARBY) {
			LanlerixEventPoster2.postMarkerEvent("open_consumer_details_dialog", marker);
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	// Posts the new position for the stored car
	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (flowState == FlowState.SEARCH_CAR) {
			LatLng newPos = marker.getPosition();
			LanlerixEventPoster2.postParcelableEvent("on_new_position_for_stored_car", newPos);
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Outside the navigation view, disabling the button switches on following in
		// onLocationChanged until a camera move enables it again.
		if (!flowState.isUseNavigationView()) {
			map.getUiSettings().setMyLocationButtonEnabled(false);
		}
		// Return false in order to enable default implementation
		// If we would like a custom behaviour, then return true
		return false;
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		if (flowState == FlowState.SEARCH_CAR) {
			LanlerixEventPoster2.postParcelableEvent("on_new_position_for_stored_car", latLng);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}

		if (!flowState.isUseNavigationView()) {
			// During the first three seconds each fix recenters at zoom 16 and updates the
			// reference point.
			if (System.currentTimeMillis() < recenterUntil) {
				onLocationProviderIsConnected(location, LocationAccuracy.LOW);
			}

			// A disabled button means the camera follows the user; this branch returns without the
			// final update, so short moves add up.
			if (lastLocationUpdate != null && !map.getUiSettings().isMyLocationButtonEnabled()) {
				LatLng currentLatLngLocation = new LatLng(location.getLatitude(), location.getLongitude());
				double distance = getDistanceInCentimeter(currentLatLngLocation, lastLocationUpdate);
				// Pans only after the position has drifted more than 0.3 cm on screen from the
				// last pan; two moves of 0.2 cm give 0.4 cm on the second fix and trigger the pan.
				if (distance > 0.3) {
					lastLocationUpdate = currentLatLngLocation;
					MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLng(currentLatLngLocation));
					lastLocationUpdate = new LatLng(location.getLatitude(), location.getLongitude());
				}
				return;
			}
		} else if (navigator != null) {
			navigator.handleLocationUpdates(location);
		}

		this.lastLocationUpdate = new LatLng(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onLocationProviderIsConnected(Location lastLocation, LocationAccuracy availableAccuracy) {
		if (lastLocation == null) {
			return;
		}
		final LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		// Fixed framing: north up, no tilt, zoom 16.
		CameraPosition position = CameraPosition.builder().target(latLng).bearing(0).tilt(0).zoom(16).build();
		MapAnimator.animateCamera(map, CameraUpdateFactory.newCameraPosition(position));
		this.lastLocationUpdate = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
	}

	private double getDistanceInCentimeter(LatLng latLng1, LatLng latLng2) {
		double distanceInPoints = getDistanceInPoints(latLng1, latLng2);
		// Converts the pixel distance with the display's pixels per centimeter, so 126 pixels at
		// 320 dpi give about 1 cm.
		return distanceInPoints / oneCentimeterForDisplayMetrics;
	}

	private double getDistanceInPoints(LatLng latLng1, LatLng latLng2) {
		Point p1 = map.getProjection().toScreenLocation(latLng1);
		Point p2 = map.getProjection().toScreenLocation(latLng2);
		// Straight-line pixel distance between the projected screen points; points 3 and 4 pixels
		// apart on the axes give 5.
		return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	@Override
	public void onCameraChange(CameraPosition newPosition) {
		// Measured against the last reference point, so dragging the camera away from the user's
		// position raises this value.
		double distance = getDistanceInCentimeter(lastLocationUpdate, newPosition.target);
		if (!flowState.isUseNavigationView()) {
			// Only enables the button here, after a shift over 0.5 cm; disabling happens when the
			// button is clicked.
			if (!map.getUiSettings().isMyLocationButtonEnabled() && distance > 0.5) {
				map.getUiSettings().setMyLocationButtonEnabled(true);
			}
		}
		if (flowState.isDoMapRequests()) {
			// The first request after construction always refreshes, whatever the zoom.
			if (firstMapRequest) {
				firstMapRequest = false;
				refreshMap(newPosition);
			} else {
				// Below zoom 15, for example at 14, every camera change refreshes; at 15 and above
				// the window check below can skip it.
				if (newPosition.zoom < 15) {
					refreshMap(newPosition);
				} else {
					// skip the refresh if the visible region lies within the last loaded window
					LatLngBounds boundingBox = map.getProjection().getVisibleRegion().latLngBounds;
					if (lastWindow != null && lastWindow.contains(MapUtil.createSimpeLatLng(boundingBox.northeast))
							&& lastWindow.contains(MapUtil.createSimpeLatLng(boundingBox.southwest))) {
						return;
					}
					refreshMap(newPosition);
				}
			}

		}
	}

	private void refreshMap(CameraPosition newPosition) {
		// The window is taken from the map before the event is posted, so the next camera change
		// compares against the area just requested.
		lastWindow = MapUtil.createCircularWindow(map);
		if (flowState.isDoMapRequests()) {
			LanlerixEventPoster2.postSimpleMapEvent("refreshMapData");
		}
	}
}
