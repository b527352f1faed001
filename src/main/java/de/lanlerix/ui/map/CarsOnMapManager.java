/*
 * Shows the user's parked car on a Google map and, depending on the app's flow state, a route to
 * it and a marker for the consumer who bought the lot. start must run first: it keeps the Context
 * and display metrics that later calls use, applies the current state and registers for state
 * changes, and stop unregisters. A routing state chooses between a plain car marker and backend
 * directions by distance, then moves the camera, places or drops the car marker and looks up its
 * address. Any other state clears the route, the cached directions and the car marker. The car
 * position lives in StoredCar, and the last directions reply is cached in a field.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.geocoder.GeocoderHandler;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.WayPoint;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.ui.map.animation.FallingDownMarkerAnimation;
import de.lanlerix.ui.map.animation.MapAnimator;
import de.lanlerix.utilities.MapUtil;

import java.util.List;

public class CarsOnMapManager implements FlowStateChangeListener {

	private static final String TAG = "CarsOnMapManager";
	private final LanlerixApplication app;
	/**
	 * The one car marker, created on first draw and afterwards moved, shown and hidden rather than
	 * removed.
	 */
	private Marker carMarker;

	private GoogleMap map;
	private Context ctx;
	private Marker consumerMarker;
	/**
	 * Lines of the currently drawn route; null means no route is on the map.
	 */
	private List<Polyline> polylines;

	/**
	 * While set, entering a routing state skips both the consumer framing and a new directions
	 * request; only a state outside the routing states resets it.
	 */
	private DirectionsResponse lastDirectionResponse;

	private DisplayMetrics displayMetrics;

	private final LocationProvider locationProvider;
	/**
	 * Zoom ceiling for camera moves to the car: bounds that would need a closer zoom are replaced
	 * by centering the car at this level.
	 */
	private static final int MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION = 16;

	/**
	 * Both thresholds are meters, compared against MapUtil.distance between car and user.
	 */
	private static final int THRESHOLD_SHOW_ROUTE_TO_CAR_MIN = 20;
	private static final int THRESHOLD_SHOW_ROUTE_TO_CAR_MAX = 2000;

	public CarsOnMapManager(GoogleMap map, LanlerixApplication app, LocationProvider locationProvider) {
		this.map = map;
		this.app = app;
		this.locationProvider = locationProvider;
	}

	public synchronized void start(Context ctx) {
		Log.d(TAG, "start");
		this.ctx = ctx;
		this.displayMetrics = ctx.getResources().getDisplayMetrics();
		// The current state is applied before registering, so the map matches it even if no change
		// ever arrives; ctx and displayMetrics must already be set because this path uses both.
		onFlowStateChange(app.getFlowState());

		app.registerFlowStateChangeListener(this);
	}

	public synchronized void stop() {
		Log.d(TAG, "stop");
		app.unregisterFlowStateChangeListener(this);
	}

	/**
	 * Does nothing while no car marker exists; a new marker takes its draggability from
	 * getMarkerOptionsForCar instead.
	 */
	private void makeCarMarkerDraggable(boolean draggable) {
		if (draggable) {
			if (carMarker != null) {
				carMarker.setDraggable(true);
			}
		} else {
			if (carMarker != null) {
				carMarker.setDraggable(false);
			}
		}
	}

	@Override
	public synchronized void onFlowStateChange(FlowState state) {
		Log.d(TAG, "onFlowStateChange");

		// The car marker can be dragged only while searching for the car.
		makeCarMarkerDraggable(state == FlowState.SEARCH_CAR);
		switch (state) {

		case CONSUMER_FOUND:
		case CONSUMER_IS_NEARBY: /*falls through to also route to the car*/
			// With a cached reply the consumer and route were already shown, so both steps are
			// skipped.
			if (lastDirectionResponse == null) {
				showConsumer(app.getPreferences().readCommunityLot());
			}
		case SEARCH_CAR:
		case OFFERED_LOT:
			if (lastDirectionResponse == null) {
				routeToCar();
			}
			break;

		// Dropping the cached reply here means the next routing state requests fresh directions.
		default:
			clearPolylines();
			lastDirectionResponse = null;
			clearCarMarker();
			break;

		}

		// Runs for every state, after the switch, so the consumer marker is shown or hidden
		// whichever branch ran.
		handleConsumerMarker(state);
	}

	@Override
	public int getPriorityOfFlowChangeListener() {
		return 700;
	}

	/**
	 * This method tries to figure out the current position of the car by
	 * looking up for the stored position. If the stored position can not be
	 * found, it will use and store the last known location.
	 *
	 * @return the car position
	 */
	public LatLng getCarPosition() {
		// Each call builds a new StoredCar from the Context kept by start, so start must have run
		// before this.
		StoredCar storedCar = new StoredCar(this.ctx);
		LatLng pos = storedCar.getStoredPosition();
		if (pos == null) {
			pos = this.locationProvider.getLastLatLng();
			storedCar.storeMarkerPosition(pos);
		}

		return pos;
	}

	public void storeNewPositionForCar(LatLng newCarPosition) {
		StoredCar storedCar = new StoredCar(this.ctx);
		storedCar.storeMarkerPosition(newCarPosition);

	}

	/**
	 * Redraws without the drop animation; with a cached reply outside SEARCH_CAR, that cached
	 * route is redrawn rather than a new one requested.
	 */
	public void onNewPositionForStoredCar(LatLng newCarPosition) {
		storeNewPositionForCar(newCarPosition);

		showCarOnMap(false, newCarPosition);

	}

	public void removePositionForStoredCar() {
		StoredCar storedCar = new StoredCar(this.ctx);
		storedCar.clearMarkerPosition();
	}

	private void routeToCar() {
		StoredCar storedCar = new StoredCar(this.ctx);
		Log.d(TAG, "storedCar = " + storedCar);

		LatLng carPos = storedCar.getStoredPosition();
		if (carPos == null) {
			Log.d(TAG, "car position = null");
			// Unlike in getCarPosition, this fallback position is not written to StoredCar.
			carPos = this.locationProvider.getLastLatLngWithMapFallback();
			Log.d(TAG, "car position = " + carPos);
		}

		showCarOnMap(true, carPos);
	}

	private void showCarOnMap(boolean animate, LatLng carPosition) {
		showCarOnMap(animate, carPosition, locationProvider.getLastLatLngWithMapFallback());
	}

	private void showCarOnMap(final boolean animate, final LatLng carPosition, final LatLng lastLatLng) {
		Log.d(TAG, "showCarOnMap animate = " + animate + " lastLatLng = " + lastLatLng);

		// With no car position the user's own position stands in, giving a distance of 0 and thus
		// a car without a route.
		final LatLng car = carPosition != null ? carPosition : lastLatLng;

		// Example: at 500 m the car lies between 20 and 2000, so directions are used; at 15 m or 3
		// km only the car is framed.
		float distance = MapUtil.distance(car, lastLatLng);

		/**
		 * If the car is within a 20 meters radius don't call for directions and display the car
		 * without a route. Same when the distance is over 2km.
		 */
		if (distance < THRESHOLD_SHOW_ROUTE_TO_CAR_MIN || distance > THRESHOLD_SHOW_ROUTE_TO_CAR_MAX) {
			displayCarWithoutRoute(lastLatLng, car, animate);
		} else {
			// The old route is removed before the request, so it does not remain on the map while
			// the reply is awaited.
			clearPolylines();

			Response.Listener<DirectionsResponse> listener = new Response.Listener<DirectionsResponse>() {

				@Override
				public void onResponse(DirectionsResponse r) {
					// A reply coming after the flow has left the states that show the car is
					// dropped, so the cleared route and car stay cleared and nothing is cached.
					if (!showsCar(app.getFlowState())) {
						return;
					}
					lastDirectionResponse = r;
					setDirectionsResponse(lastLatLng, car, r, animate);
				}
			};

			// In SEARCH_CAR a request is always made; in the other states a cached reply is
			// replayed synchronously through the same listener.
			if (lastDirectionResponse != null && app.getFlowState() != FlowState.SEARCH_CAR) {
				listener.onResponse(lastDirectionResponse);
			} else {
				Backend.getInstance(ctx).getDirections(lastLatLng, car, listener, new BackendErrorListener() {

					@Override
					public void onErrorCode(ErrorCode errorCode) {
						Toast.makeText(ctx, ctx.getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();
						// On a backend error the user sees the message and still gets the car,
						// just without a route, unless the flow has left the car's states.
						if (showsCar(app.getFlowState())) {
							displayCarWithoutRoute(lastLatLng, car, animate);
						}
					}

				}, true);
			}
		}

	}

	/**
	 * The states in which onFlowStateChange routes to the car.
	 */
	private static boolean showsCar(FlowState state) {
		return state == FlowState.CONSUMER_FOUND || state == FlowState.CONSUMER_IS_NEARBY
				|| state == FlowState.SEARCH_CAR || state == FlowState.OFFERED_LOT;
	}

	/**
	 * Frames the user and the car, and lets showCar remove any drawn route.
	 */
	private void displayCarWithoutRoute(LatLng last, LatLng car, boolean animate) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		builder.include(last).include(car);

		showCar(builder.build(), car, animate, true);
	}

	/**
	 * Every route point is added to the bounds so the whole route fits on screen; polylines must
	 * be set, which setDirectionsResponse does just before calling this.
	 */
	private void showRouteToCar(LatLng last, LatLng car, boolean animate) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		builder.include(last).include(car);

		for (Polyline poly : polylines) {
			List<LatLng> coords = poly.getPoints();
			for (LatLng coord : coords) {
				builder.include(coord);
			}
		}

		showCar(builder.build(), car, animate, false);
	}

	private void changeView(final LatLngBounds coords) {
		if (coords != null) {

			// xdpi / 2.54 is pixels per centimeter, so the padding is about 1 cm: at 320 dpi, 320
			// / 2.54 is about 125.98, truncated to 125 px.
			int padding = (int) (displayMetrics.xdpi / 2.54f);

			animateCamera(CameraUpdateFactory.newLatLngBounds(coords, padding));
		}
	}

	/**
	 * Frames the user, the car and the bought lot's position, then draws the consumer marker; if
	 * the lot has no bought part or no position, nothing changes.
	 */
	public void showConsumer(CommunityLot communityLot) {
		Log.d(TAG, "showConsumer");
		StoredCar storedCar = new StoredCar(this.ctx);
		LatLng carPos = storedCar.getStoredPosition();

		if (communityLot.getBought() != null && communityLot.getBought().getPos() != null) {
			LatLng iconLatLng = communityLot.getBought().getPos().getLoc();

			LatLng lastLatLng = this.locationProvider.getLastLatLngWithMapFallback();

			// With no car position stored, the user's own position stands in for it, as when
			// routing to the car.
			LatLngBounds.Builder builder = LatLngBounds.builder();
			builder.include(lastLatLng).include(carPos != null ? carPos : lastLatLng).include(iconLatLng);

			changeView(builder.build());

			drawConsumerMarker(communityLot);
		}

	}

	private void showCar(LatLngBounds bounds, LatLng carPosition, boolean animate, boolean removePolylines) {

		if (removePolylines) {
			clearPolylines();
		}

		// Measures the on-screen distance from the view center to the car: more than 0.3 cm moves
		// the camera first, while anything closer places the marker right away without the drop
		// animation.
		final LatLng currentCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
		final double distanceInCentimeters = MapUtil.getDistanceInCentimeter(currentCenter, carPosition, map, displayMetrics);

		if (carMarker != null) {
			Log.i(TAG, "visible " + carMarker.isVisible());
		}

		//TODO: Check if the distance difference can be set higher at this point so we do not
		//bring up the animation to often when the GPS is still estimating the position
		if (distanceInCentimeters > 0.3) {
			Log.i(TAG, "distance " + distanceInCentimeters);
			animateCameraAndDrawMyCar(bounds, carPosition, animate);
		} else {
			Log.i(TAG, "distance " + distanceInCentimeters);
			drawMyCarMarker(carPosition, false);
		}
	}

	private void animateCameraAndDrawMyCar(final LatLngBounds coords, final LatLng carPosition, final boolean animate) {
		// The marker is drawn once the camera settles; if the move is cancelled, it is placed
		// without the drop animation.
		final GoogleMap.CancelableCallback myCancelCallback = new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				drawMyCarMarker(carPosition, animate);
			}

			@Override
			public void onCancel() {
				drawMyCarMarker(carPosition, false);
			}
		};

		// A zoom above 16 means the bounds are very small, as when the car is a few meters away;
		// the camera then centers the car at 16 instead of zooming in further.
		final int zoomLevel = MapUtil.getBoundsZoomLevel(coords.northeast, coords.southwest, displayMetrics.widthPixels, displayMetrics.heightPixels);
		Log.i(TAG, "calculated zoom " + zoomLevel);
		if (zoomLevel > MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(carPosition, MIN_ZOOM_LEVEL_FOR_CAM_ANIMATION), myCancelCallback);
		} else {
			// The cast applies before doubling: at 320 dpi, 125 * 2 = 250 px, about 2 cm.
			int padding = (int) (displayMetrics.xdpi / 2.54f) * 2;
			animateCamera(CameraUpdateFactory.newLatLngBounds(coords, padding), myCancelCallback);
		}
	}

	private void drawConsumerMarker(CommunityLot communityLot) {
		boolean flat = false;
		float bearing = 0f;

		WayPoint wpt = communityLot.getBought().getPos();

		// A nonzero bearing rotates the arrow and lays it flat on the map; with no bearing, or a
		// bearing of 0, it stays upright at rotation 0.
		if (wpt != null && wpt.getBearing() != null) {
			bearing = wpt.getBearing();
			flat = bearing != 0f;
		}

		if (consumerMarker == null) {
			consumerMarker = map.addMarker(new MarkerOptions().rotation(bearing)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.up_arrow))
					.title(communityLot.getBought().getVehicle().getSummary())
					.snippet(ctx.getString(R.string.marker_details)).flat(flat)
					.position(communityLot.getBought().getPos().getLoc()));
		} else {
			consumerMarker.setPosition(communityLot.getBought().getPos().getLoc());
			consumerMarker.setRotation(bearing);
			consumerMarker.setFlat(flat);
			consumerMarker.setTitle(communityLot.getBought().getVehicle().getSummary());
		}

		// The consumer's info window takes precedence over the car's.
		if (carMarker != null) {
			carMarker.hideInfoWindow();
		}

		consumerMarker.showInfoWindow();
	}

	private void drawMyCarMarker(final LatLng carPosition, boolean animate) {
		Log.d(TAG, "drawMyCarMarker animate = " + animate);
		// A null position draws nothing.
		if (carPosition != null) {
			if (animate) {
				fallingDownMarkerAnimation(carPosition);
			} else {
				if (carMarker == null) {
					carMarker = map.addMarker(getMarkerOptionsForCar(carPosition));
				} else {
					carMarker.setPosition(carPosition);
				}

				// Needed because getMarkerOptionsForCar creates the marker invisible.
				carMarker.setVisible(true);

				retrieveAddressForCarMarker(carPosition);
			}
		}
	}

	//shows the consumer's info-window when a consumer is involved, otherwise the car's
	private void preferInfoWindowForConsumerMarker() {
		// Needs carMarker to be non-null; each caller runs this only after the marker exists or
		// after checking it.
		FlowState currentFlowState = app.getFlowState();

		//cases where a consumer is involved
		if (currentFlowState == FlowState.CONSUMER_FOUND || currentFlowState == FlowState.CANCELED_BY_CONSUMER
				|| currentFlowState == FlowState.CONSUMER_IS_NEARBY) {
			carMarker.hideInfoWindow();

			if (consumerMarker != null) {
				consumerMarker.showInfoWindow();
			}

		} else {
			//no consumer exists at this point: show car info-window
			carMarker.showInfoWindow();
		}
	}

	private void retrieveAddressForCarMarker(final LatLng carPosition) {
		// A placeholder snippet shows until the geocoder answers; a null or blank answer leaves
		// the placeholder in place.
		carMarker.setSnippet(ctx.getString(R.string.car_marker_address_initial));
		preferInfoWindowForConsumerMarker();

		Backend.getInstance(ctx).getAddressForLatLng(carPosition, new GeocoderHandler.GeocoderHandlerCallback() {

			@Override
			public void onAddress(String address) {
				Log.i(TAG, "retrieved address " + address);

				if (address != null && address.trim().length() > 0 && carMarker != null) {
					Log.i(TAG, "address " + address + " valid for position");

					carMarker.setSnippet(address);
					preferInfoWindowForConsumerMarker();
				}
			}

		});
	}

	/**
	 * Matches by identity first, then by marker id, so a different Marker object for the same map
	 * marker also matches.
	 */
	public boolean isConsumerMarker(Marker marker) {
		if (consumerMarker == null) {
			return false;
		} else if (marker == consumerMarker) {
			return true;
		} else {
			return marker.getId().equals(consumerMarker.getId());
		}
	}

	private void handleConsumerMarker(FlowState flowState) {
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
	}

	private void setDirectionsResponse(LatLng current, LatLng car, DirectionsResponse response, boolean animate) {
		clearPolylines();

		// MapUtil draws the first route and returns its lines, which showRouteToCar then reads to
		// frame the camera.
		polylines = MapUtil.drawDirection(current, response.getFirstRoute(), map);
		showRouteToCar(current, car, animate);
	}

	private void clearPolylines() {
		if (polylines != null) {
			for (Polyline poly : polylines) {
				poly.remove();
			}
			polylines = null;
		}
	}

	/**
	 * Hides the marker instead of removing it, so drawMyCarMarker and fallingDownMarkerAnimation
	 * reuse the same marker later.
	 */
	private void clearCarMarker() {
		if (carMarker != null) {
			carMarker.setVisible(false);
		}
	}

	private MarkerOptions getMarkerOptionsForCar(LatLng latLng) {
		// Starts invisible; the caller decides when the marker appears.
		return new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.f_car)).draggable(app.getFlowState() == FlowState.SEARCH_CAR)
				.visible(false).position(latLng).title(ctx.getString(R.string.car_marker_title))
				.snippet(ctx.getString(R.string.car_marker_address_initial));
	}

	private void fallingDownMarkerAnimation(final LatLng latLng) {
		if (carMarker == null) {
			carMarker = map.addMarker(getMarkerOptionsForCar(latLng));
		} else {
			carMarker.setPosition(latLng);
		}

		// Kept hidden before the animation starts; when it finishes, the callback opens the info
		// window and looks up the address.
		carMarker.setVisible(false);

		final FallingDownMarkerAnimation.AnimationFinishedCallback callback = new FallingDownMarkerAnimation.AnimationFinishedCallback() {
			@Override
			public void finished() {
				if (carMarker != null) {
					carMarker.showInfoWindow();
					retrieveAddressForCarMarker(latLng);
				}
			}
		};

		FallingDownMarkerAnimation carAnim = new FallingDownMarkerAnimation(carMarker, map, callback);
		MapAnimator.animateMarker(carAnim);
	}

	private void animateCamera(CameraUpdate cameraUpdate, GoogleMap.CancelableCallback callback) {
		MapAnimator.animateCamera(map, cameraUpdate, callback);
	}

	private void animateCamera(CameraUpdate cameraUpdate) {
		MapAnimator.animateCamera(map, cameraUpdate);
	}

}
