/*
 * Keeps the map's lot markers and parking-space polygons in step with data loaded for the visible
 * region while the app is searching for lots. start sets the context and registers for flow state
 * changes, then init creates a cluster manager and a fixed-delay timer whose ticks post refresh
 * calls through a Handler. refresh asks the memory data provider to load spaces for the visible
 * bounds, and the provider reports back through the callbacks. Each callback filters by the user's
 * filter options and a circular window around the camera, rebuilds its point collection and hands
 * all merged points to the cluster manager. Below zoom 13, or when the flow state makes no map
 * requests, polygons and points are cleared.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.javadocmd.simplelatlng.window.CircularWindow;
import com.twotoasters.clusterkraf.InputPoint;

import de.lanlerix.backend.dto.maps.Area;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.filter.FilterConfiguration;
import de.lanlerix.ui.filter.FilterHasBeenChangedListener;
import de.lanlerix.ui.filter.FilterOption;
import de.lanlerix.ui.map.dataprovider.MapDataProviderCallback;
import de.lanlerix.ui.map.dataprovider.MemoryMapDataProvider;
import de.lanlerix.utilities.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LotsOnMapManager implements MapDataProviderCallback,
		FilterHasBeenChangedListener, FlowStateChangeListener {

	private static final String TAG = "LotsOnMapManager";
	/**
	 * Delay in seconds between the end of one timer tick and the start of the next; a tick only
	 * posts a refresh and does not load data itself.
	 */
	private static final int DELAY_FOR_REFRESH_IN_SEC = 20;
	/**
	 * Markers and polygons are built only at camera zoom 13 or above; at zoom 12.5 they are
	 * cleared instead.
	 */
	private static final int ZOOM_THRESHOLD = 13;
	/**
	 * Community and ephemeral points are emptied and rebuilt on every combined lots callback, and
	 * also emptied by filter changes.
	 */
	private List<InputPoint> inputPointsCommunity = Collections
			.synchronizedList(new ArrayList<InputPoint>());
	private List<InputPoint> inputPointsEphemeral = Collections
			.synchronizedList(new ArrayList<InputPoint>());
	/**
	 * Keyed by parking space id, so if one batch holds the same id twice, only the last point is
	 * kept.
	 */
	private Map<String, InputPoint> inputPointsParkingSpaces = new ConcurrentHashMap<String, InputPoint>();
	/**
	 * Holds the drawn polygons so they can be removed from the map before the next batch is drawn.
	 */
	private Set<Polygon> spacesAreas = Collections
			.synchronizedSet(new HashSet<Polygon>());

	private GoogleMap map;
	private LanlerixApplication app;
	private MapCallbackHandler2 mapCallbackHandler;
	private MemoryMapDataProvider mapDataProvider;
	private ClusterManager clusterManager;
	private FilterConfiguration filterData;
	private CommunityRecommendationManager communityRecommendationManager;
	private Context context;
	private ScheduledExecutorService executor;
    /**
     * Created in init, so it is bound to the looper of the thread that calls init; timer ticks
     * post their refreshes through it.
     */
    private Handler mUiHandler;

	public LotsOnMapManager(GoogleMap map, LanlerixApplication app,
			MapCallbackHandler2 mapCallbackHandler,
			LocationProvider locationProvider) {
		this.map = map;
		this.app = app;
		this.mapCallbackHandler = mapCallbackHandler;

		mapDataProvider = new MemoryMapDataProvider(app.getApplicationContext(), this);
		filterData = new FilterConfiguration(app.getApplicationContext());
		communityRecommendationManager = new CommunityRecommendationManager(map, app, locationProvider);
	}

	/**
	 * Does nothing between shutDown and the next init, because clusterManager is null then. The
	 * bounds are the visible region widened by a delta, and the results come back later through
	 * the provider callbacks.
	 */
	public synchronized void refresh() {
		Log.d(TAG, "refresh " + this);

		if (this.clusterManager != null && (app.getFlowState() == FlowState.SEARCH_FOR_LOTS)) {
			LatLngBounds bounds = MapUtil.createBoundsForVisibleRegionWithDelta(map);
			mapDataProvider.loadSpaces(bounds);
			checkIfMarkerAndAreasHaveToBeRemoved();
		}
	}

	@Override
	public synchronized void onFlowStateChange(FlowState flowState){
	    
	    // Pruning runs on every state change, before the timer and clusters are torn down or
	    // rebuilt.
	    checkIfMarkerAndAreasHaveToBeRemoved();

	    if(flowState != FlowState.SEARCH_FOR_LOTS){
	        shutDown();
	    }else{
            init();
	    }
	}
	
	@Override
    public int getPriorityOfFlowChangeListener() {
        return 600;
    }

	/**
	 * Can run again without start: the old clusters are cleared and the old timer is stopped
	 * before new ones are created, so repeated search states do not stack timers.
	 */
	private void init(){

		if(this.clusterManager != null){
			this.clusterManager.clear();
		}
		if (this.executor != null) {
			// Stops the timer of an earlier init, which would otherwise keep posting refreshes.
			this.executor.shutdownNow();
		}
		// Uses the context stored by start, so start has to run before any flow state change can
		// reach init.
		this.clusterManager = new ClusterManager(map, context, mapCallbackHandler, mapCallbackHandler);

	    this.mUiHandler = new Handler();
        this.executor = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 posts the first refresh at once, then one every 20 seconds.
        this.executor.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The flow state is checked again on the handler thread, since it may have
                        // changed after the tick was posted.
                        if(app.getFlowState() == FlowState.SEARCH_FOR_LOTS){
                            refresh();
                        }
                    }
                });
            }
        }, 0, DELAY_FOR_REFRESH_IN_SEC, TimeUnit.SECONDS);
                

	}

	public synchronized void start(Context context) {
		Log.d(TAG, "starting " + this);
		this.context = context;
		app.registerFlowStateChangeListener(this);

		init();
		this.communityRecommendationManager.start(context);
	}

	/**
	 * Unregisters before shutting down, so no later flow state change can call init again.
	 */
	public synchronized void stop() {
		Log.d(TAG, "stopping " + this);
		app.unregisterFlowStateChangeListener(this);
        shutDown();
        this.communityRecommendationManager.stop();
	}

	/**
	 * Clearing clusterManager makes refresh and both callbacks skip clustering until the next
	 * init.
	 */
	private void shutDown(){
        if (this.executor != null) {
            this.executor.shutdownNow();
        }

        this.mUiHandler = null;

        if(this.clusterManager != null){
            this.clusterManager.clear();
        }

        this.clusterManager = null;
	}

	@Override
	public synchronized void onFilterConfigurationChanged(boolean[] filter) {
		// Only the community and ephemeral points are cleared here; parking-space kinds are
		// filtered out on the next parking-space callback.
		filterData.filterHasBeenChanged(filter);

		if(!filterData.isFilterOptionEnabled(FilterOption.COMMUNITY)){
			inputPointsCommunity.clear();
		}

		if(!filterData.isFilterOptionEnabled(FilterOption.EPHEMERAL)){
			inputPointsEphemeral.clear();
		}

		refresh();
	}

	private void checkIfMarkerAndAreasHaveToBeRemoved() {
		// For example, at zoom 12 every polygon is taken off the map and all three point
		// collections and the clusters are emptied.
		if (!app.getFlowState().isDoMapRequests() || map.getCameraPosition().zoom < ZOOM_THRESHOLD) {
			for (Polygon poly : spacesAreas) {
				poly.remove();
			}

			// remove markers
			inputPointsEphemeral.clear();
			inputPointsCommunity.clear();
			this.inputPointsParkingSpaces.clear();

			if(this.clusterManager != null){
				this.clusterManager.clear();
			}
		}
	}


    /**
     * Does nothing; community points are built only in onNewEphemeralAndCommunityLots.
     */
    @Override
    public synchronized void onNewCommunityLots(List<CommunityLotInfo> communityLots) {

    }

	@Override
	public synchronized void onNewEphemeralAndCommunityLots(List<CommunityLotInfo> communityLots, List<EphemeralLot> ephemeralLots) {

		// A null flow state is treated like one that makes no map requests.
		if(app.getFlowState() == null || !app.getFlowState().isDoMapRequests()){
			return;
		}

		CircularWindow window = MapUtil.createCircularWindow(map);

		boolean showCommunityLots = filterData.isFilterOptionEnabled(FilterOption.COMMUNITY);
		boolean showEphemeralLots = filterData.isFilterOptionEnabled(FilterOption.EPHEMERAL);

		// With both kinds disabled, nothing is cleared or clustered here; the filter change has
		// already cleared both lists.
		if(showCommunityLots || showEphemeralLots){
			this.inputPointsCommunity.clear();
			this.inputPointsEphemeral.clear();

			// Below the threshold both lists stay empty but clustering still runs, so markers of
			// these kinds disappear while parking-space points stay.
			if (map.getCameraPosition().zoom >= ZOOM_THRESHOLD) {

				for (CommunityLotInfo poi : communityLots) {
					if(showCommunityLots && window.contains(poi.getLoc().toSimpleLatLng())){
						inputPointsCommunity.add(new InputPoint(poi.getLoc().toLatLng(), poi));
					}
				}
				
				for (EphemeralLot eph : ephemeralLots) {
					if(showEphemeralLots && window.contains(eph.getLoc().toSimpleLatLng())){
						inputPointsEphemeral.add(new InputPoint(eph.getLoc().toLatLng(), eph));
					}
				}
			}

			if(this.clusterManager != null){
				this.clusterManager.cluster(getMergePoints());
			}

			// Find nearest community lot
			CommunityLotInfo nearestLot = this.communityRecommendationManager.findNearestCommunityLotForRecommendation(communityLots);

			if(nearestLot != null){
				Log.d(TAG, "community info found for recommendation " + nearestLot);
				LanlerixEventPoster2.postRecommendCommunityLotEvent(nearestLot);
			}
		}
	}

	
	@Override
	public synchronized void onNewParkingSpaces(List<ParkingSpace> parkingSpaces) {
		Log.d(TAG, "onNewParkingSpaces " + this);
		Log.d(TAG, "onNewParkingSpaces size: " + spacesAreas.size());

		if(app.getFlowState() == null || !app.getFlowState().isDoMapRequests()){
			return;
		}

		parkingSpaces = filterParkingSpaces(parkingSpaces);
		
		// Every earlier polygon is removed and the set emptied first, so each batch replaces the
		// previous one instead of adding to it.
		for(Polygon p : spacesAreas){
            p.remove();
        }

        spacesAreas.clear();
        this.inputPointsParkingSpaces.clear();

        // Spaces outside the window were already dropped by filterParkingSpaces.
        if (map.getCameraPosition().zoom >= ZOOM_THRESHOLD) {
            for(ParkingSpace space : parkingSpaces){
                drawPolygon(space);
                inputPointsParkingSpaces.put(space.getId(), new InputPoint(space.getLoc().toLatLng(), space));
            }
        }

        if(this.clusterManager != null){
            this.clusterManager.cluster(getMergePoints());
        }
	}


	/**
	 * Builds a new list on each call, in the order community, ephemeral, parking spaces.
	 */
	private ArrayList<InputPoint> getMergePoints(){
		ArrayList<InputPoint> merge = new ArrayList<InputPoint>();
		merge.addAll(this.inputPointsCommunity);
		merge.addAll(this.inputPointsEphemeral);
		merge.addAll(this.inputPointsParkingSpaces.values());

		return merge;
	}

	private void drawPolygon(ParkingSpace space) {
		Area area = space.getArea();
		// A space without an area still gets a marker but no polygon.
		if (area != null) {
			List<LatLng> points = new ArrayList<LatLng>();
			for (Position pos : area.getPoints()) {
				points.add(pos.toLatLng());
			}

			Polygon polygon = map.addPolygon(new PolygonOptions()
					.addAll(points)
					.fillColor(0x7F000066)
					.strokeColor(0));

			spacesAreas.add(polygon);
		}
	}

	/**
	 * The else-if chain adds each space at most once. A space that is both garage and e-mobility,
	 * with e-mobility off and garages on, fails the first two branches and is kept by the third;
	 * with showOthers on, a space that is neither kind is kept if it lies inside the window.
	 */
	private List<ParkingSpace> filterParkingSpaces(List<ParkingSpace> pois) {
		boolean showOthers = filterData.isFilterOptionEnabled(FilterOption.OTHER);
		boolean showEMobil = filterData.isFilterOptionEnabled(FilterOption.EMOBIL);
		boolean showGarages = filterData.isFilterOptionEnabled(FilterOption.GARAGE);

		CircularWindow window = MapUtil.createCircularWindow(map);

		List<ParkingSpace> clearedPOIs = new ArrayList<ParkingSpace>();

		for (ParkingSpace poi : pois) {
			if (showOthers && !poi.isGarage() && !poi.isEmobil()) {
				if(window.contains(poi.getLoc().toSimpleLatLng())){
					clearedPOIs.add(poi);
				}
			}
			else if (showEMobil && poi.isEmobil()) {
				if(window.contains(poi.getLoc().toSimpleLatLng())){
					clearedPOIs.add(poi);
				}
			}
			else if (showGarages && poi.isGarage()) {
				if(window.contains(poi.getLoc().toSimpleLatLng())){
					clearedPOIs.add(poi);
				}
			}
		}
		return clearedPOIs;
	}

    /**
     * Reads the stored recommendation from preferences and posts an event to open its dialog; if
     * nothing is stored, nothing happens.
     */
    public void onRecommendedCommunityMarkerClicked() {
        CommunityLotInfo communityLotInfo = this.app.getPreferences().readCommunityLotInfoRecommendation();

        if(communityLotInfo != null){
            LanlerixEventPoster2.postParcelableEvent("open_community_lot_dialog", communityLotInfo);
        }
    }
}
