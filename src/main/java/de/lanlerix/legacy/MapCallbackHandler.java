/*
 * Routes Google Maps events (marker and info-window clicks, drags, long clicks, camera moves) and
 * location updates to a FlowController, picking the action by the current FlowState. The
 * constructor registers the handler as the map's listener, and changing the flow state registers
 * it again unless the new state is SEARCH_FOR_LOTS. Location callbacks either feed the Navigator
 * in navigation-view states or move the camera. lastLocationUpdate is shared with the camera
 * callback to decide when to follow the user and when to re-enable the MyLocation button. Camera
 * changes in states that do map requests trigger a data refresh unless the visible region stays
 * inside the last requested circular window.
 */
package de.lanlerix.legacy;

import static de.lanlerix.ui.FlowState.CANCELED_BY_PROVIDER;
import static de.lanlerix.ui.FlowState.COMMUNITY_LOT_CHOSEN;
import static de.lanlerix.ui.FlowState.CONSUMER_FOUND;
import static de.lanlerix.ui.FlowState.CONSUMER_IS_NEARBY;
import static de.lanlerix.ui.FlowState.I_AM_NEARBY;
import static de.lanlerix.ui.FlowState.PARKING_SPACE_CHOSEN;
import static de.lanlerix.ui.FlowState.SEARCH_FOR_LOTS;
import static de.lanlerix.utilities.MapUtil.createSimpeLatLng;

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
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.location.position.LocationAccuracy;
import de.lanlerix.location.position.LocationCallback;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.navigation.Navigator;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.LanlerixPreferences;

/**
 * A handler for callbacks on the map.
 */
public class MapCallbackHandler implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapLongClickListener, LocationCallback,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, OnMarkerClickDownstreamListener {

    private final GoogleMap map;

    private final FlowController flowController;

    /**
     * Only xdpi is read from these metrics, to turn screen pixel distances into centimeters.
     */
    private DisplayMetrics displayMetrics;

    private FlowState flowState;

    /**
     * Reference point for following and for the MyLocation button check, seeded from the saved
     * camera target or the fallback resource coordinates, so it is never null after construction.
     */
    private LatLng lastLocationUpdate;
    /**
     * Deadline in epoch milliseconds until which location fixes recenter the camera; the
     * constructor replaces the initial Long.MAX_VALUE.
     */
    private long reallocateUntil = Long.MAX_VALUE;

    private Navigator navigator;

    /**
     * Area covered by the last data request; null until the first refresh.
     */
    private CircularWindow lastWindow;
    /**
     * Makes the first camera change in a map-request state refresh unconditionally, so lastWindow
     * is set before any containment check.
     */
    private boolean firstMapRequest = true;

    public MapCallbackHandler(final FlowState flowState, final GoogleMap map, final FlowController flowController,
            Context context) {
        Log.i("MapCallbackHandler", "create handler");
        this.flowState = flowState;
        this.map = map;
        this.flowController = flowController;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        // The three-second recentering window starts at construction, not at the first location
        // fix.
        this.reallocateUntil = System.currentTimeMillis() + 3000; // 3 sec

        initListener();

        LanlerixPreferences pref = LanlerixPreferences.getInstance(context);
        Pair<LatLng, Float> pair = pref.getCameraPositionData();

        // Without saved camera data the fallback coordinates are parsed from string resources; a
        // non-numeric resource throws NumberFormatException. Only the LatLng of the saved pair is
        // used, its Float is ignored.
        if (pair == null) {
            lastLocationUpdate = new LatLng(Double.parseDouble(context.getString(R.string.map_fallback_lat)),
                    Double.parseDouble(context.getString(R.string.map_fallback_lon)));
        } else {
            lastLocationUpdate = pair.first;
        }
    }

    private void initListener() {
        map.setOnMarkerDragListener(this);
        map.setOnCameraChangeListener(this);

        map.setOnMarkerClickListener(this);

        map.setOnMyLocationButtonClickListener(this);

        map.setOnMapLongClickListener(this);

        map.setOnInfoWindowClickListener(this);

        // A null adapter keeps the default info window rendering.
        map.setInfoWindowAdapter(null);
    }

    public void setFlowState(FlowState flowState) {
        this.flowState = flowState;

        // Re-registering restores this handler as the map's listener set; it is skipped for
        // SEARCH_FOR_LOTS, the only state in which the cluster-point overload of onMarkerClick
        // acts.
        if (flowState != SEARCH_FOR_LOTS) {
            // handle all flowstates except FlowState.SEARCH_FOR_LOTS with GoogleMap.OnMarkerClickListener
            initListener();
        }
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Handles clicks on clustered markers; only acts in flow state SEARCH_FOR_LOTS.
     */
    @Override
    public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
        // Only a cluster of exactly one point is resolved to its tag; a null cluster, a larger
        // cluster or an unknown tag returns false so the event is not consumed.
        if (flowState == SEARCH_FOR_LOTS && clusterPoint != null && clusterPoint.size() == 1) {
            Object tag = clusterPoint.getPointAtOffset(0).getTag();

            if (tag instanceof ParkingSpace) {
                final ParkingSpace parkingSpaceForMarker = (ParkingSpace) tag;
                flowController.openParkingSpaceDialog(parkingSpaceForMarker);
                return true; // don't zoom on marker, we already have a dialog
            }
            if (tag instanceof CommunityLotInfo) {
                final CommunityLotInfo communityLotInfo = (CommunityLotInfo) tag;
                flowController.openCommunityLotDialog(communityLotInfo);
                return true; // don't zoom on marker, we already have a dialog
            }
            // no further handling for clusters
        }

        return false;
    }

    /**
     * Handles clicks on markers that are not clustered.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (flowState == SEARCH_FOR_LOTS) {
            // The parking space lookup comes first, so a marker known to both lookups opens the
            // parking space dialog.
            final ParkingSpace parkingSpaceForMarker = flowController.getMapDataProvider().getParkingSpaceForMarker(marker);
            if (parkingSpaceForMarker != null) {
                flowController.openParkingSpaceDialog(parkingSpaceForMarker);
                return true; // don't zoom on marker, we already have a dialog
            }

            final CommunityLotInfo communityLotInfo = flowController.getMapDataProvider().getCommunityLotInfo(marker);
            if (communityLotInfo != null) {
                flowController.openCommunityLotDialog(communityLotInfo);
                return true; // don't zoom on marker, we already have a dialog
            }
        }

        // providers shared data to one consumer
        if (flowState == CONSUMER_FOUND) {
            // The dialog opens but false is still returned, so the map's default marker handling
            // also runs.
            flowController.openConsumerDetailsDialog(marker);
        }

        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The checks are independent ifs, yet each state matches at most one branch because the
        // compared states differ.
        if (flowState == COMMUNITY_LOT_CHOSEN || flowState == CANCELED_BY_PROVIDER || flowState == I_AM_NEARBY) {
            flowController.showNavDetailsForCommunityLot();
        }

        if (flowState == PARKING_SPACE_CHOSEN) {
            flowController.showNavDetailsForParkingSpace();
        }

        // show user data
        if (flowState == CONSUMER_FOUND || flowState == CONSUMER_IS_NEARBY) {
            flowController.openConsumerDetailsDialog(marker);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // no handling
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // no handling
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // In SEARCH_CAR the dragged marker's final position becomes the stored car position, the
        // same action as a long click.
        if (flowState == FlowState.SEARCH_CAR) {

            LatLng position = marker.getPosition();

            flowController.onNewPositionForStoredCar(position);
        }
    }

    /**
     * If this is called, show the current location (dot) on the map which by default means deactivate the MyLocation
     * Button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        // In navigation-view states the button setting is left unchanged.
        if (!flowState.isUseNavigationView()) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // don't consume the event, so the default behaviour still applies
        return false;
    }

    @Override
    public void onMapLongClick(LatLng position) {
        if (flowState == FlowState.SEARCH_CAR) {
            flowController.onNewPositionForStoredCar(position);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        if (flowState.isUseNavigationView()) {
            // Without a navigator, updates in navigation view only refresh lastLocationUpdate at
            // the end of the method.
            if (navigator != null) {
                boolean endReached = navigator.handleLocationUpdates(location);

                if (endReached) {
                    flowController.endOfNavigationReached();
                }
            }

        } else {
            // update location only the first three seconds
            if (System.currentTimeMillis() < reallocateUntil) {
                // During the first three seconds each fix recenters at zoom 16 with LOW accuracy,
                // resetting bearing and tilt.
                onLocationProviderIsConnected(location, LocationAccuracy.LOW);
            }

            // follow the location while the MyLocation button is disabled
            if (lastLocationUpdate != null && !map.getUiSettings().isMyLocationButtonEnabled()) {
                LatLng newPos = new LatLng(location.getLatitude(), location.getLongitude());
                // if moved more than 0.3 cm animate, else ignore
                if (this.getDistanceInCentimeter(newPos, lastLocationUpdate) > 0.3) {
                    lastLocationUpdate = newPos;
                    map.animateCamera(CameraUpdateFactory.newLatLng(newPos));

                    lastLocationUpdate = new LatLng(location.getLatitude(), location.getLongitude());
                }
                // Returning skips the final assignment, so moves below the threshold keep the old
                // reference and slow drift adds up until it passes 0.3 cm.
                return;
            }
        }

        // Reached in navigation view or while the MyLocation button is enabled, keeping the
        // reference current without moving the camera.
        lastLocationUpdate = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onLocationProviderIsConnected(Location location, LocationAccuracy acc) {
        if (location == null) {
            return;
        }

        LatLng lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Cancels any running camera animation before the reset animation starts.
        map.stopAnimation();

        // reset user moved and zoom
        CameraPosition cp = CameraPosition.builder() //
                .target(lastLatLng) //
                .bearing(0) //
                .tilt(0) //
                .zoom(16) //
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

        lastLocationUpdate = new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return the distance of 2 points in centimeter
     */
    private double getDistanceInCentimeter(LatLng p1, LatLng p2) {
        // screen density dots per inch (dpi)
        // 2.54 cm to inch
        double oneCentimeter = displayMetrics.xdpi / 2.54f;

        // Pixels divided by pixels per centimeter; example: 200 px at xdpi 400 gives 400 / 2.54 ≈
        // 157.5 px per cm, so about 1.27 cm.
        double distance = this.getDistanceInPoints(p1, p2);

        return distance / oneCentimeter;
    }

    private double getDistanceInPoints(LatLng p1, LatLng p2) {
        // Both points are projected with the current camera, so the same geographic distance
        // yields more pixels at higher zoom.
        Point a = map.getProjection().toScreenLocation(p1);
        Point b = map.getProjection().toScreenLocation(p2);

        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // hack to enable the MyLocation Button when user moved the camera
        // only applicable in map mode
        double distanceInCentimeter = getDistanceInCentimeter(lastLocationUpdate, cameraPosition.target);
        // The 0.5 cm threshold is above the 0.3 cm follow threshold, so small follow animations do
        // not turn the button back on.
        if (!flowState.isUseNavigationView() && !map.getUiSettings().isMyLocationButtonEnabled()
                && distanceInCentimeter > 0.5) {
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        if (flowState.isDoMapRequests()) {

            if (firstMapRequest) {
                firstMapRequest = false;
                refreshMap(cameraPosition);

            } else {
                // Below zoom 15 every camera change refreshes; at 15 or more the request is
                // skipped only if both visible corners lie in the last window.
                if (cameraPosition.zoom >= 15) {
                    LatLngBounds bound = map.getProjection().getVisibleRegion().latLngBounds;
                    if (lastWindow != null && lastWindow.contains(createSimpeLatLng(bound.northeast)) && lastWindow
                            .contains(createSimpeLatLng(bound.southwest))) {
                        // 1. we had a previous window
                        // 2. the northeast and southwest of the current projection is DIRECTLY contained (full window
                        // is no safety)
                        // we don't have to request
                        return;
                    }
                }

                refreshMap(cameraPosition);
            }
        }
    }

    private void refreshMap(CameraPosition cameraPosition) {
        // The window is taken from the map's current state before the data refresh is asked for.
        lastWindow = MapUtil.createCircularWindow(map);
        flowController.refreshMapData();
    }

}
