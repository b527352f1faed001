/*
 * Draws the app's map layers on one Google map according to the current flow state: the stored car
 * marker, the consumer's marker, route polylines, parking-space polygons, clustered community-lot
 * and parking-space points, and a heat map. The constructor and changeFlowState set the map up for
 * navigation or normal use; both setups clear the whole map and drop the marker and heat-map
 * references. drawMap then hides or removes whatever the current state does not show. The data
 * callbacks refill two point collections, which cluster() merges and hands to Clusterkraf. Car
 * drawing moves the camera only when the car is away from the map centre, then fetches an address
 * asynchronously for the marker's info window.
 */
package de.lanlerix.legacy;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.maps.android.heatmaps.WeightedLatLng;
import com.javadocmd.simplelatlng.window.CircularWindow;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.geocoder.GeocoderHandler;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.WayPoint;
import de.lanlerix.backend.dto.maps.Area;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.backend.dto.maps.WeightedPoints;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.filter.FilterConfiguration;
import de.lanlerix.ui.filter.FilterHasBeenChangedListener;
import de.lanlerix.ui.filter.FilterOption;
import de.lanlerix.ui.map.ClustercraftMarkerOptionsChooser;
import de.lanlerix.ui.map.animation.FallingDownMarkerAnimation;
import de.lanlerix.ui.map.dataprovider.MapDataProviderCallback;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.PostAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every map object it creates is kept in a field, so later calls can move, hide or remove that
 * object instead of adding a duplicate.
 */
public class MapDrawer implements MapDataProviderCallback, FilterHasBeenChangedListener {

    private static final String TAG = "MapDrawer";

    /**
     * Assigned only in the constructor; every draw and camera move in this class goes to this map.
     */
    private GoogleMap map;

    /**
     * Turns physical sizes into pixels: xdpi / 2.54 is pixels per centimetre, and densityDpi / 2
     * is half an inch in pixels.
     */
    private DisplayMetrics displayMetrics;

    private Context context;

    /**
     * Route lines from the last directions response; clearPolylines removes them from the map and
     * sets this back to null.
     */
    private List<Polyline> polylines;

    /**
     * Polygons of the parking-space areas now on the map; onNewParkingSpaces removes every one of
     * them and empties the set before drawing new ones.
     */
    private Set<Polygon> spacesAreas = Collections.synchronizedSet(new HashSet<Polygon>());

    /**
     * Community-lot points for clustering; rebuilt on each community answer and emptied when the
     * community filter is turned off.
     */
    private List<InputPoint> inputPointsCommunity = Collections.synchronizedList(new ArrayList<InputPoint>());

    /**
     * Parking-space points keyed by space id, so two spaces with the same id in one answer leave
     * only the later point.
     */
    private Map<String, InputPoint> inputPointsParkingSpaces = new ConcurrentHashMap<String, InputPoint>();

    /**
     * Created lazily by drawMyCarMarker or the falling animation; both mode setups set it back to
     * null after map.clear().
     */
    private Marker carMarker;
    private Marker consumerMarker;

    /**
     * Compared with the new state in changeFlowState before being replaced, and read by drawMap to
     * decide which layers stay.
     */
    private FlowState flowState;

    /**
     * Null until cluster() first gets a non-empty point list; set back to null on any change to a
     * state other than SEARCH_FOR_LOTS.
     */
    private Clusterkraf clusterkraf;

    private OnMarkerClickDownstreamListener markerClickListener;

    private GoogleMap.OnCameraChangeListener cameraChangeListener;

    private FilterConfiguration filterData;

    private TileOverlay heatMapOverlay;

    /**
     * Null means the next non-empty heat-map answer builds a new provider and overlay instead of
     * updating the old one.
     */
    private HeatmapTileProvider heatmapTileProvider;

    /**
     * Every marker in this list is removed and the list emptied on each heat-map answer.
     */
    private List<Marker> tmpMarker = new ArrayList<Marker>();

    /**
     * Upper bound for the zoom used when the camera is moved to show the car.
     */
    private static final int MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION = 16;

    /**
     * Five colours paired index by index with the five start points below.
     */
    private static final int[] ALT_HEATMAP_GRADIENT_COLORS = {
            Color.argb(0, 0, 255, 255),
            Color.argb(170, 0, 255, 255),
            Color.rgb(0, 191, 255),
            Color.rgb(0, 0, 127),
            Color.rgb(255, 0, 0)};
    
    /**
     * Fractions of the highest intensity at which each colour starts, rising from 0 to 1.
     */
    public static final float[] ALT_HEATMAP_GRADIENT_START_POINTS = {0f, 0.1f, 0.2f, 0.6f, 1f};

    private LocationProvider locationProvider;

    /**
     * Construction already changes the map: initMapForFlowState clears it, sets the gestures and
     * starts a camera animation.
     */
    public MapDrawer(GoogleMap googleMap, FlowState flowState, LocationProvider locationProvider, Context context, OnMarkerClickDownstreamListener markerClickListener, GoogleMap.OnCameraChangeListener cameraChangeListener) {
        map = googleMap;
        this.context = context;
        this.flowState = flowState;
        this.markerClickListener = markerClickListener;
        this.locationProvider = locationProvider;
        this.cameraChangeListener = cameraChangeListener;
        displayMetrics = context.getResources().getDisplayMetrics();

        filterData = new FilterConfiguration(context);

        initMapForFlowState(flowState);
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void onFilterConfigurationChanged(boolean[] newFilterData) {
        filterData.filterHasBeenChanged(newFilterData);
        if (!filterData.isFilterOptionEnabled(FilterOption.COMMUNITY)) {
            inputPointsCommunity.clear();
        }
        drawMap();
    }

    /**
     * The bounds cover the current location, the car and every point of every route line; showCar
     * is called without clearMap so the route just drawn stays.
     */
    private void showRouteToCar(LatLng currentLocation, LatLng carPosition, boolean animate) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(currentLocation).include(carPosition);

        // make sure all the points are included
        for (Polyline line : polylines) {
            List<LatLng> routeCoordinates = line.getPoints();
            for (LatLng coord : routeCoordinates) {
                b.include(coord);
            }
        }
        showCar(b.build(), carPosition, animate, false);
    }

    public void changeView(LatLngBounds bounds) {
        if (bounds != null) {
            // One centimetre of padding; for example an xdpi of 320 gives 320 / 2.54 ≈ 125.98, cut
            // to 125 pixels.
            int padding = (int) (displayMetrics.xdpi / 2.54f);
            animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * Does nothing unless the lot has a bought entry with a position.
     */
    public void showConsumer(CommunityLot lot) {
        if (lot.getBought() != null && lot.getBought().getPos() != null) {
            drawConsumerMarker(lot);
        }
    }

    /**
     * Starts the camera move over the current location, the car and the consumer, then draws the
     * consumer marker at once rather than after the camera settles.
     */
    public void showConsumer(CommunityLot lot, LatLng carPos) {
        if (lot.getBought() != null && lot.getBought().getPos() != null) {
            LatLng currentLocation = locationProvider.getLastLatLngWithMapFallback();
            LatLngBounds.Builder b = LatLngBounds.builder();
            b.include(currentLocation).include(carPos).include(lot.getBought().getPos().getLoc());
            changeView(b.build());
            showConsumer(lot);
        }
    }

    /**
     * clearMap removes only the route polylines. Whether the camera moves depends on how far, on
     * screen, the car lies from the current map centre.
     */
    public void showCar(LatLngBounds bounds, LatLng carPosition, boolean animateNewMarker, boolean clearMap) {

        if (clearMap) {
            clearPolylines();
        }

        // Measured before any camera move, so it reflects what the user sees now.
        LatLng mapCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        double distanceInCentimeter = MapUtil.getDistanceInCentimeter(mapCenter, carPosition, map, displayMetrics);

        if (carMarker != null) {
            Log.i(TAG, "visible " + carMarker.isVisible());
        }

        // max possible error distance which is accepted for a car position in centimeters (map view)
        if (distanceInCentimeter > 0.3) {
            // car is far away probably not visible
            Log.i(TAG, "distance " + distanceInCentimeter);
            animateCameraAndDrawMyCar(bounds, carPosition, animateNewMarker);
        } else {
            Log.i(TAG, "distance " + distanceInCentimeter);
            // no animation, update marker only
            drawMyCarMarker(carPosition, false);
        }
    }

    /**
     * The marker is drawn from the camera callback, so it appears after the camera settles; if the
     * move is cancelled the marker is still drawn, without the falling animation.
     */
    private void animateCameraAndDrawMyCar(LatLngBounds bounds, final LatLng carPosition, final boolean animate) {
        final GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                drawMyCarMarker(carPosition, animate);
            }

            @Override
            public void onCancel() {
                drawMyCarMarker(carPosition, false);
            }
        };

        // Zoom level that fits the bounds into the full display size.
        int zoom = MapUtil.getBoundsZoomLevel(bounds.northeast, bounds.southwest, displayMetrics.widthPixels, displayMetrics.heightPixels);
        Log.i(TAG, "calculated zoom " + zoom);
        // If the fitted zoom were 18, the camera instead centres on the car at 16, so it never
        // zooms in closer than 16 here; otherwise the bounds are shown with padding.
        if (zoom > MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION) {
            animateCamera(CameraUpdateFactory.newLatLngZoom(carPosition, MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION), callback);
        } else {
            // The cast comes before the doubling: an xdpi of 320 gives 125 * 2 = 250 pixels, about
            // two centimetres.
            int padding = (int) (displayMetrics.xdpi / 2.54f) * 2;
            animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), callback);
        }
    }

    /**
     * Rotation comes from the waypoint bearing; a missing or zero bearing gives an unrotated
     * marker that is not flat. An existing marker is moved and turned instead of a new one being
     * added. The car's info window is hidden first, since the map shows only one info window at a
     * time.
     */
    private void drawConsumerMarker(CommunityLot lot) {
        WayPoint wayPoint = lot.getBought().getPos();
        float rotation = 0f;
        if (wayPoint != null && wayPoint.getBearing() != null) {
            rotation = wayPoint.getBearing().floatValue();
        }
        if (consumerMarker == null) {
            consumerMarker = map.addMarker(new MarkerOptions().
                    rotation(rotation).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.up_arrow)).
                    title(lot.getBought().getVehicle().getSummary()).
                    snippet(context.getString(R.string.marker_details)).
                    flat(rotation != 0f).
                    position(lot.getBought().getPos().getLoc()));
        } else {
            consumerMarker.setPosition(lot.getBought().getPos().getLoc());
            consumerMarker.setRotation(rotation);
            consumerMarker.setFlat(rotation != 0f);
        }
        if (carMarker != null) {
            carMarker.hideInfoWindow();
        }
        consumerMarker.showInfoWindow();
    }

    /**
     * A null position is ignored. The animated path leaves the address lookup to the animation's
     * finish callback; the other path creates or moves the marker, shows it and starts the lookup.
     */
    public void drawMyCarMarker(LatLng carPosition, boolean animate) {
        if (carPosition != null) {
            if (animate) {
                fallingDownMarkerAnimation(carPosition);
            } else {
                if (carMarker == null) {
                    carMarker = map.addMarker(getMarkerOptionsForCar(carPosition));
                } else {
                    carMarker.setPosition(carPosition);
                }
                carMarker.setVisible(true);
                retrieveAddressForCarMarker(carPosition);
            }
        }
    }

    /**
     * carMarker must not be null here; both callers reach this only after the car marker exists.
     * In the three consumer states the consumer's info window is shown in place of the car's.
     */
    private void preferInfoWindowForConsumerMarker() {
        if (flowState == FlowState.CONSUMER_FOUND || flowState == FlowState.CANCELED_BY_CONSUMER || flowState == FlowState.CONSUMER_IS_NEARBY) {
            carMarker.hideInfoWindow();
            if (consumerMarker != null) {
                consumerMarker.showInfoWindow();
            }
        } else {
            carMarker.showInfoWindow();
        }
    }

    /**
     * The snippet is reset to the placeholder first, so an address for an older position is not
     * shown while the new one is fetched.
     */
    private void retrieveAddressForCarMarker(final LatLng carPosition) {
        carMarker.setSnippet(context.getString(R.string.car_marker_address_initial));
        preferInfoWindowForConsumerMarker();
        // retrieve address for car position
        Backend.getInstance(context).getAddressForLatLng(carPosition, new GeocoderHandler.GeocoderHandlerCallback() {
            @Override
            public void onAddress(String address) {
                Log.i(TAG, "retrieved address " + address);
                // A null or blank address leaves the placeholder in place. The marker may have
                // been dropped by a mode switch or moved before the answer arrives, so only an
                // answer for its current position is shown.
                if (address != null && address.trim().length() > 0) {
                    if (carMarker != null && carPosition.equals(carMarker.getPosition())) {
                        Log.i(TAG, "address " + address + " valid for position");
                        carMarker.setSnippet(address);
                        preferInfoWindowForConsumerMarker();
                    }
                }
            }
        });
    }

    /**
     * Falls back to comparing ids, so a different Marker object for the same map marker still
     * counts as the consumer marker.
     */
    public boolean isConsumerMarker(Marker marker) {
        if (consumerMarker == null) {
            return false;
        } else {
            if (marker == consumerMarker) {
                return true;
            } else {
                return marker.getId().equals(consumerMarker.getId());
            }
        }
    }

    /**
     * Only a change of navigation-view use rebuilds the map, which removes every marker, route,
     * polygon and the heat map. The callback runs after the zoom animation on a switch to normal
     * mode or from SEARCH_CAR to SEARCH_FOR_LOTS, immediately when nothing is rebuilt or zoomed,
     * and never on a switch to navigation mode.
     */
    public void changeFlowState(FlowState newFlowState, PostAction mapRearrangedCallback) {
        if (newFlowState.isUseNavigationView() != flowState.isUseNavigationView()) {
            if (newFlowState.isUseNavigationView()) {
                // switch from search car to navigation view
                initNavigationMode();
            } else {
                // switch from navigation view to normal map view
                initNormalMode(mapRearrangedCallback);
            }
        } else {
            // normal mode
            if (newFlowState == FlowState.SEARCH_FOR_LOTS && flowState == FlowState.SEARCH_CAR) {
                zoomForNormalMode(mapRearrangedCallback);
            } else {
                if (mapRearrangedCallback != null) {
                    mapRearrangedCallback.afterAction();
                }
            }
        }

        // The cluster markers are removed and Clusterkraf dropped for any state but
        // SEARCH_FOR_LOTS; the next data callback creates a new one.
        if (newFlowState != FlowState.SEARCH_FOR_LOTS && clusterkraf != null) {
            clusterkraf.clear();
            clusterkraf = null;
        }

        // Assigned only after the branches above, which compare the old state with the new one.
        flowState = newFlowState;

        // special case for car marker
        if (flowState == FlowState.SEARCH_CAR) {
            if (carMarker != null) {
                carMarker.setDraggable(true);
            }
        } else if (carMarker != null) {
            // stop car marker draggable
            carMarker.setDraggable(false);
        }

        drawMap();
    }

    /**
     * Shows, hides or removes existing layers to match the state; it draws no new data. Below zoom
     * 13, or when the state makes no map requests, the parking polygons come off the map and both
     * point collections and the cluster markers are emptied.
     */
    public void drawMap() {

        // CANCELED_BY_CONSUMER hides the consumer marker here, although
        // preferInfoWindowForConsumerMarker counts it as a consumer state.
        if (flowState == FlowState.CONSUMER_FOUND || flowState == FlowState.CONSUMER_IS_NEARBY) {
            if (consumerMarker != null) {
                consumerMarker.setVisible(true);
                consumerMarker.showInfoWindow();
            }
        } else {
            if (consumerMarker != null) {
                consumerMarker.setVisible(false);
            }
        }

        if (!flowState.isShowRoute()) {
            clearPolylines();
        }

        if (!flowState.isShowStoredCar()) {
            clearCarMarker();
        }

        // Uses the same zoom 13 threshold as the data callbacks, below which no lots or spaces are
        // drawn.
        if (!flowState.isDoMapRequests() || map.getCameraPosition().zoom < 13f) {

            for (Polygon poly : spacesAreas) {
                poly.remove();
            }

            inputPointsCommunity.clear();
            inputPointsParkingSpaces.clear();
            if (clusterkraf != null) {
                clusterkraf.clear();
            }
        }
    }

    /**
     * The old route is removed before the first route of the response is drawn from the current
     * position; updateMap decides whether the car marker falls into place.
     */
    public void setDirectionsResponse(LatLng currentPos, LatLng carPos, DirectionsResponse directionsResponse, boolean updateMap) {
        clearPolylines();
        polylines = MapUtil.drawDirection(currentPos, directionsResponse.getFirstRoute(), map);
        showRouteToCar(currentPos, carPos, updateMap);
        drawMap();
    }

    @Override
    public void onNewEphemeralAndCommunityLots(List<CommunityLotInfo> newCommunityLots, List<EphemeralLot> newEphemeralLots) {
    }

    /**
     * Synchronized with onNewParkingSpaces and cluster(). With the community filter on, the points
     * are rebuilt from scratch from lots inside the circular window; below zoom 13 the list stays
     * empty, so the clusters then hold only parking-space points.
     */
    @Override
    public synchronized void onNewCommunityLots(List<CommunityLotInfo> lotsToDraw) {
        if (flowState.isDoMapRequests()) {
            // communityLots are not allowed to be null

            final CircularWindow cWindow = MapUtil.createCircularWindow(map);

            if (filterData.isFilterOptionEnabled(FilterOption.COMMUNITY)) {
                inputPointsCommunity.clear();
                if (map.getCameraPosition().zoom >= 13f) {
                    for (final CommunityLotInfo lot : lotsToDraw) {
                        if (cWindow.contains(lot.getLoc().toSimpleLatLng())) {
                            inputPointsCommunity.add(new InputPoint(lot.getLoc().toLatLng(), lot));
                        }
                    }
                }
                cluster();
            }
        }
    }

    /**
     * A new list on each call, community points first and parking-space points after them in the
     * map's own order.
     */
    private ArrayList<InputPoint> getMergePoints() {
        ArrayList<InputPoint> allLots = new ArrayList<InputPoint>();
        allLots.addAll(inputPointsCommunity);
        allLots.addAll(inputPointsParkingSpaces.values());
        return allLots;
    }

    /**
     * Each space is tested against the branches in order: neither garage nor e-mobility goes under
     * OTHER, then e-mobility, then garage. A space that is both e-mobility and garage is kept if
     * either of those filters is on, and dropped if only OTHER is on.
     */
    private List<ParkingSpace> filterParkingSpaces(List<ParkingSpace> parkingSpaces) {
        boolean other = filterData.isFilterOptionEnabled(FilterOption.OTHER);
        boolean emobil = filterData.isFilterOptionEnabled(FilterOption.EMOBIL);
        boolean garage = filterData.isFilterOptionEnabled(FilterOption.GARAGE);

        CircularWindow cWindow = MapUtil.createCircularWindow(map);

        List<ParkingSpace> retVal = new ArrayList<ParkingSpace>();

        for (ParkingSpace poi : parkingSpaces) {
            // check type
            if (other && !poi.isGarage() && !poi.isEmobil()) {
                if (cWindow.contains(poi.getLoc().toSimpleLatLng())) {
                    retVal.add(poi);
                }
            } else if (emobil && poi.isEmobil()) {
                if (cWindow.contains(poi.getLoc().toSimpleLatLng())) {
                    retVal.add(poi);
                }
            } else if (garage && poi.isGarage()) {
                if (cWindow.contains(poi.getLoc().toSimpleLatLng())) {
                    retVal.add(poi);
                }
            }
        }
        return retVal;
    }

    @Override
    public synchronized void onNewParkingSpaces(List<ParkingSpace> parkingSpaces) {
        if (flowState.isDoMapRequests()) {
            // poi

            List<ParkingSpace> parkingSpacesToDraw = filterParkingSpaces(parkingSpaces);

            for (Polygon spaceArea : spacesAreas) {
                spaceArea.remove();
            }

            spacesAreas.clear();
            inputPointsParkingSpaces.clear();

            if (map.getCameraPosition().zoom >= 13f) {
                for (ParkingSpace space : parkingSpacesToDraw) {
                    drawPolygon(space);
                    inputPointsParkingSpaces.put(space.getId(), new InputPoint(space.getLoc().toLatLng(), space));
                }
            }

            cluster();
        }
    }

    /**
     * A space without an area gets only its cluster point. The fill is dark blue with an alpha of
     * 0x7F, about half transparent, and there is no visible outline.
     */
    private void drawPolygon(ParkingSpace space) {
        Area a = space.getArea();
        if (a != null) {
            List<LatLng> points = new ArrayList<LatLng>();
            for (Position p : a.getPoints()) {
                points.add(p.toLatLng());
            }
            Polygon polygon = map.addPolygon(new PolygonOptions()
                    .addAll(points)
                    .fillColor(0x7F000066)
                    .strokeColor(Color.TRANSPARENT));
            spacesAreas.add(polygon);
        }
    }

    /**
     * While no Clusterkraf exists and the merged list is empty, nothing is created, so the next
     * call tries again.
     */
    private synchronized void cluster() {
        if (clusterkraf == null) {
            initClusterkraf(getMergePoints());
        } else {
            clusterkraf.replace(getMergePoints());
        }
    }

    /**
     * Points closer than half an inch on screen join a cluster; at 320 dpi that is 160 pixels. A
     * tap on a single point does nothing itself and is passed to markerClickListener.
     */
    private void initClusterkraf(ArrayList<InputPoint> inputPoints) {
        if (map != null) {
            if (inputPoints != null && inputPoints.size() > 0) {

                Options options = new Options();

                options.setMarkerOptionsChooser(new ClustercraftMarkerOptionsChooser(context));
                options.setCameraChangeListener(cameraChangeListener);
                Log.i(TAG, "densityDpi = " + displayMetrics.densityDpi);
                options.setPixelDistanceToJoinCluster(displayMetrics.densityDpi / 2);
                options.setOnMarkerClickDownstreamListener(markerClickListener);
                options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.NO_OP);
                options.setZoomToBoundsPadding(displayMetrics.densityDpi / 2);

                clusterkraf = new Clusterkraf(map, options, inputPoints);
            }
        }
    }

    public void clearPolylines() {
        if (polylines != null) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines = null;
        }
    }

    /**
     * Hides rather than removes the marker, so later draws reuse it and its position.
     */
    public void clearCarMarker() {
        if (carMarker != null) {
            carMarker.setVisible(false);
        }
    }

    /**
     * Created hidden and draggable; the non-animated path makes it visible right away, and
     * changeFlowState sets dragging by state.
     */
    private MarkerOptions getMarkerOptionsForCar(LatLng latLng) {
        return new MarkerOptions().
                icon(BitmapDescriptorFactory.fromResource(R.drawable.f_car)).
                draggable(true).
                visible(false).
                position(latLng).
                title(context.getString(R.string.car_marker_title)).
                snippet(context.getString(R.string.car_marker_address_initial));
    }

    /**
     * The marker is hidden before the animation starts. The finish callback acts only if the
     * marker still exists and is visible then; a mode switch in between sets carMarker to null.
     */
    private void fallingDownMarkerAnimation(final LatLng latLng) {
        if (carMarker == null) {
            carMarker = map.addMarker(getMarkerOptionsForCar(latLng));
        } else {
            carMarker.setPosition(latLng);
        }
        carMarker.setVisible(false);
        FallingDownMarkerAnimation animation = new FallingDownMarkerAnimation(carMarker, map, new FallingDownMarkerAnimation.AnimationFinishedCallback() {
            @Override
            public void finished() {
                if (carMarker != null) {
                    if (carMarker.isVisible()) {
                        carMarker.showInfoWindow();
                        retrieveAddressForCarMarker(latLng);
                    }
                }
            }
        });
        animation.startAnimation();
    }

    private void initMapForFlowState(FlowState flowState) {
        if (flowState.isUseNavigationView()) {
            initNavigationMode();
        } else {
            initNormalMode(null);
        }
    }

    /**
     * Scrolling and zoom gestures are off while rotation and tilt are on; the camera keeps its
     * target, zoom and bearing and tilts to 60 degrees.
     */
    private void initNavigationMode() {
        // Stopping the animation calls any pending onCancel first: a pending car draw adds its
        // marker just before clear() removes it, and a pending normal-mode zoom runs its
        // PostAction.
        map.stopAnimation();
        map.clear();

        // map.clear() removed every marker and the heat map overlay, so the references are
        // dropped. Later draws then add new ones instead of updating removed ones.
        carMarker = null;
        consumerMarker = null;
        heatmapTileProvider = null;

        map.setMyLocationEnabled(true);

        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setScrollGesturesEnabled(false);
        settings.setZoomControlsEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setZoomGesturesEnabled(false);

        CameraPosition cameraPos = CameraPosition.builder(map.getCameraPosition()).tilt(60).build();
        animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
    }

    /**
     * Every camera move in this class goes through these two methods.
     */
    private void animateCamera(CameraUpdate update) {
        map.animateCamera(update);
    }

    private void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        map.animateCamera(update, callback);
    }

    /**
     * Sets a flat, north-up map with scrolling and zoom gestures on and rotation and tilt off,
     * then zooms to the user.
     */
    private void initNormalMode(final PostAction callback) {
        map.stopAnimation();
        map.clear();

        carMarker = null;
        consumerMarker = null;
        heatmapTileProvider = null;

        map.setMyLocationEnabled(true);

        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setMyLocationButtonEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);

        zoomForNormalMode(callback);
    }

    /**
     * Targets the last known location, or the current map centre when none is known, at zoom 16
     * with no bearing or tilt. The callback runs whether the animation finishes or is cancelled.
     */
    private void zoomForNormalMode(final PostAction callback) {
        LatLng currentPos = locationProvider.getLastLatLng();
        if (currentPos == null) {
            currentPos = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        }

        CameraPosition cameraPos = CameraPosition.builder().
                target(currentPos).
                bearing(0f).
                tilt(0f).
                zoom(16f).
                build();

        animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.afterAction();
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.afterAction();
                }
            }
        });
    }

    /**
     * First passes empty lists to both data callbacks, which, when the state makes map requests,
     * remove the parking polygons and empty the cluster points so the heat map stands alone.
     */
    public void onHeatMapData(WeightedPoints[] weightedPoints) {
        Log.d(TAG, weightedPoints.length + "=size " + Arrays.toString(weightedPoints));
        onNewParkingSpaces(new ArrayList<ParkingSpace>());
        onNewCommunityLots(new ArrayList<CommunityLotInfo>());

        for (Marker marker : tmpMarker) {
            marker.remove();
        }
        tmpMarker.clear();

        List<WeightedLatLng> weightedData = new ArrayList<>();
        for (WeightedPoints weightedPoint : weightedPoints) {
            weightedData.add(new WeightedLatLng(weightedPoint.getLoc().toLatLng(), weightedPoint.getIntensity()));
        }
        // The heat map provider rejects an empty point list, so an empty answer leaves the heat
        // map as it is.
        if (weightedData.isEmpty()) {
            return;
        }
        if (heatmapTileProvider == null) {
            // Translucent blue at zero, green from 0.001 and red from 0.1 of the highest
            // intensity, drawn with a 50-pixel radius at 30% opacity.
            Gradient gradient = new Gradient(new int[]{0x550000FF, Color.GREEN, Color.RED}, new float[]{0f, 0.001f, 0.1f});
            heatmapTileProvider = new HeatmapTileProvider.Builder().weightedData(weightedData).opacity(0.3)
                    .radius(50).gradient(gradient).build();
            heatMapOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(heatmapTileProvider));
        } else {
            // Later answers replace the provider's points, and the tile cache is cleared so tiles
            // are drawn again from the new data.
            heatmapTileProvider.setWeightedData(weightedData);
            heatMapOverlay.clearTileCache();

        }


    }

}
