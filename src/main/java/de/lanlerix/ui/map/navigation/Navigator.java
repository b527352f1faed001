package de.lanlerix.ui.map.navigation;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import de.lanlerix.R;
import de.lanlerix.audio.TTSFacade;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.directions.Route;
import de.lanlerix.backend.dto.directions.Step;
import de.lanlerix.utilities.KalmanLatLong;
import de.lanlerix.utilities.MapUtil;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Drives navigation to one target. It draws the route, smooths GPS fixes with a Kalman filter and
 * drops passed points. It also speaks step instructions, turns the camera and reroutes when off
 * route.
 */
public class Navigator  {

	private static final String TAG = "Navigator";

	private static final int DISTANCE_NEW_ROUTE = 100; 
	/* in meter. if a position is farther away from the current position,
	 * a new route will be calculated
	 */

	private static final int CAMERA_DISTANCE_OFFSET = 125; 
	/* in meter. the camera target is pushed this far ahead in the
	 * direction of the bearing.
	 */

	private static final int TIME_BEFORE_SPEAK = 10; 
	/*seconds in which we can reach possible voice commands and speak them if necessary
	 */

	private static final int TIME_BETWEEN_RELOADS = 30000; 
	//milliseconds to wait before the route may be reloaded again

	private List<Polyline> polylinesOnMap;
	private final GoogleMap map;

	private final NavigationTarget target;

	/**
	 * Route points still ahead; the head is the next point after nearestPositionOnRoute. The
	 * directions response and location updates both modify it.
	 */
	private ConcurrentLinkedQueue<NavigationPoint> currentPoints = new ConcurrentLinkedQueue<>();
	private KalmanLatLong kalman = null;

	/**
	 * While true, location updates only turn the camera. It starts true so that fixes before the
	 * first response don't walk an empty queue.
	 */
	private boolean aNewRouteIsRequested = true;
	private LatLng nearestPositionOnRoute;

	/**
	 * 0 lets the first reroute happen without waiting.
	 */
	private long nextPossibleRouteReload = 0;           //timestamp after a new request is possible

	private final Context context;
	private NavigatorCallback callback;
	private final TTSFacade ttsFacade;
    boolean informIfTargetIsNearby;

    public Navigator(NavigationTarget target, GoogleMap map, LatLng lastPosition,
                     Context context, NavigatorCallback callback, boolean informIfTargetIsNearby) {
        this.map = map;
        this.callback = callback;
		this.target = target;
		this.context = context;
        this.ttsFacade = TTSFacade.getInstance(context);
        this.informIfTargetIsNearby = informIfTargetIsNearby;
		
		//set a marker on the map
		final Marker markerForTarget = map.addMarker(new MarkerOptions()
				.title(target.getMarkerTitle(context))
				.snippet(context.getString(R.string.marker_details))
				.position(target.getLoc().toLatLng())
				.anchor(0.0f, 1.0f) // Anchors the marker on the bottom left
				.icon(BitmapDescriptorFactory.fromResource(target.getMarkerResourceId())));
		markerForTarget.showInfoWindow();
		
		// add route
		initRouteNavigation(lastPosition);
	}
	
	private void initRouteNavigation(final LatLng lastLocationUpdate) {
		// Resets the queue and the filter so that the new route starts from the given position.
		aNewRouteIsRequested = true; //typically, the first call to the directions service happens here
		nearestPositionOnRoute = lastLocationUpdate;
		currentPoints.clear();
		kalman = null;
		reloadDirections(lastLocationUpdate);
	}

	private void reloadDirections(final LatLng lastLocationUpdate) {
        callback.calculationStart();

        Backend.getInstance(context).getDirections(
				lastLocationUpdate, target.getLoc().toLatLng(),
				new Response.Listener<DirectionsResponse>() {

					@Override
					public void onResponse(DirectionsResponse response) {
						final Route currentRoute = response.getFirstRoute();

						updatePolylinesOnMap(currentRoute, lastLocationUpdate);

						//fill list with gps points
						fillQueueWithNavigationPoints(currentRoute, lastLocationUpdate);
						
						//probably (especially 2nd call) we are already
						//somewhere on our route. drop the first point if the next one is really near
						final Iterator<NavigationPoint> iter = currentPoints.iterator();
						// Skips the current-position point added first by
						// fillQueueWithNavigationPoints. If the route's first point lies within 10
						// m, the current-position point is dropped.
						iter.next();
						if(MapUtil.distance(lastLocationUpdate, iter.next().getLatLng()) < 10) {
							currentPoints.poll();
						}

						// init most important data
						final NavigationPoint p = currentPoints.poll();
						checkIfThereIsSomethingToSpeak(p);
						nearestPositionOnRoute = p.getLatLng();

						// move camera
                        if (!currentPoints.isEmpty()) {
                            final NavigationPoint next = currentPoints.peek();
                            final float bearing = (float) MapUtil.calculateBearingFor(nearestPositionOnRoute, next.latLng);
                            changeCamera(lastLocationUpdate, bearing);
                        }

						// Blocks another reroute for 30 s.
						nextPossibleRouteReload = System.currentTimeMillis()
								+ TIME_BETWEEN_RELOADS;
						aNewRouteIsRequested = false;

                        callback.calculationFinished();
					}
				}, new BackendErrorListener() {
					@Override
					public void onErrorCode(ErrorCode errorCode) {
                        callback.calculationFinished();

						Toast.makeText(context,
								context.getString(errorCode.getMessageId()),
								Toast.LENGTH_LONG).show();

						// Cleared on error too. nextPossibleRouteReload is left as is, so an
						// off-route fix may retry at once.
						aNewRouteIsRequested = false;
                        callback.calculationError(errorCode);
					}
				}, false);
	}

	/**
	 * Layout: the current position first, with no instruction, then every step's points. Only each
	 * step's first point carries its instruction.
	 */
	private void fillQueueWithNavigationPoints(final Route currentRoute, final LatLng lastLocationUpdate) {
		// add current position as first point
		currentPoints.add(new NavigationPoint(lastLocationUpdate, null));

		// fill points into queue
		final List<Step> allSteps = currentRoute.getAllSteps();
		for (Step step : allSteps) {
			final List<LatLng> points = step.getPoints();
			for (int i = 0; i < points.size(); i++) {
				if (i == 0) {
					currentPoints.add(new NavigationPoint(points.get(i),
							step.getHtmlInstructions()));
				} else {
					currentPoints
							.add(new NavigationPoint(points.get(i), null));
				}
			}
		}
	}

	private void updatePolylinesOnMap(final Route currentRoute, final LatLng lastLocationUpdate) {
		// set direction line
		if (polylinesOnMap != null) {
			// Removes the previous route lines so that only the latest route is drawn.
			for (Polyline polyline : polylinesOnMap) {
				polyline.remove();
			}
		}
		polylinesOnMap = MapUtil.drawDirection(lastLocationUpdate, currentRoute, map);
	}

	private void updateKalman(final Location newLocation) {
		// Checked twice so that the filter is created once. The first fix only seeds the state and
		// is not processed.
		if (kalman == null) {
			synchronized (this) {
				if (kalman == null) {
					// speed and minimum accuracy can be optimized
					kalman = new KalmanLatLong(10f);
					kalman.setState(newLocation.getLatitude(), newLocation
							.getLongitude(), newLocation.getAccuracy(),
							newLocation.getTime());
					return;
				}
			}
		}
		kalman.process(newLocation.getLatitude(), newLocation
				.getLongitude(), newLocation.getAccuracy(),
				newLocation.getTime());
	}

	public boolean handleLocationUpdates(final Location newLocation) {
		boolean reachedEnd = false;
		// While waiting for a route, the camera turns by the bearing between consecutive filtered
		// positions. The first fix after the filter was reset only seeds it.
		if (aNewRouteIsRequested) {
			// a new route is requested
			// still, calculate next position to turn the camera correctly
			if (kalman != null) {
				final LatLng oldPoint = new LatLng(kalman.getLat(), kalman
                        .getLng());
				updateKalman(newLocation);
				final LatLng newPoint = new LatLng(kalman.getLat(),
						kalman.getLng());

				// move camera
				final float bearing = (float) MapUtil.calculateBearingFor(
						oldPoint, newPoint);
				changeCamera(newPoint, bearing);
			} else {
				updateKalman(newLocation);
			}
		} else {
			// we have a kalman instance

			// move camera if there is a new position
			updateKalman(newLocation);
			final LatLng newPoint = new LatLng(kalman.getLat(), kalman
					.getLng());
			// Distance from the filtered position to the last point reached on the route.
			final double currentDistance = MapUtil.distance(nearestPositionOnRoute, newPoint);

            checkIfTargetIsNearby(newPoint);

            if (currentDistance > DISTANCE_NEW_ROUTE) {
				// we are far away from the route
				// reload only after the time protection has passed
				if (nextPossibleRouteReload < System.currentTimeMillis()) {
					Log.d(TAG, "init route navigation, distance = "
							+ currentDistance);
					initRouteNavigation(newPoint);
				}
			} else {
				// we are still on route, time save to remove passed points
				// and to move camera to next point
				final LatLng newPos = updatePositionOnRoute(currentDistance, newPoint, newLocation.getSpeed());
				if (newPos != null) {
					nearestPositionOnRoute = newPos;

					// Fewer than two points left means there is no segment to turn the camera
					// along.
					if (currentPoints.size() < 2) {
						// we reached the end, no more camera turns
						if (!aNewRouteIsRequested) {
							reachedEnd = true;
						}

					} else {
						final float bearing = (float) MapUtil.calculateBearingFor(
                                nearestPositionOnRoute, currentPoints.peek().latLng);
						changeCamera(nearestPositionOnRoute, bearing);
					}
				}
			}
		}

		return reachedEnd;
	}

    /*
        Informs the callback once when the position comes within DISTANCE_NEW_ROUTE meters of the target.
     */
    private void checkIfTargetIsNearby(LatLng newPoint) {
        if (informIfTargetIsNearby) {
            // Checked again under the lock so that targetIsNearBy fires only once.
            synchronized (this) {
                if (informIfTargetIsNearby) {
                    double distanceToTarget = MapUtil.distance(target.getLoc().getLat(), target.getLoc().getLon(),
                            newPoint.latitude, newPoint.longitude);
                    if (distanceToTarget < DISTANCE_NEW_ROUTE) {
                        informIfTargetIsNearby = false;
                        callback.targetIsNearBy();
                    }
                }
            }
        }
    }

    /**
     * Looks at up to 10 queued points and picks the first one closer to the fix than the current
     * reference is. It polls the queue up to that point and returns its position, or null if no
     * point qualifies.
     */
    private LatLng updatePositionOnRoute(final double currentDistance, final LatLng newPoint, float speed) {
        Log.d(TAG, "points " + currentPoints.size() + " pos " + nearestPositionOnRoute);

        NavigationPoint point = null;
        final Iterator<NavigationPoint> iter = currentPoints.iterator();

        // calculate new position and distances
        double reachableInXSeconds = (speed < 2) ? 2 : speed;
        reachableInXSeconds *= TIME_BEFORE_SPEAK;
        for (int i = 0; i < 10; i++) {
            if (iter.hasNext()) {
                final NavigationPoint p = iter.next();
                final double nextDistance = MapUtil.distance(newPoint, p
                        .getLatLng());
                // Only the next two points may trigger speech early.
                if (i < 2 && nextDistance < reachableInXSeconds) {
                    checkIfThereIsSomethingToSpeak(p);
                }
                if (currentDistance > nextDistance) {
                    point = p;
                    break;
                }
            } else {
                break;
            }
        }

        if (point != null) {
            // now we have a new position
            // iterate until there point as found above
            NavigationPoint p;
            while (true) {
                if (currentPoints.isEmpty()) {
                    return null;
                }
                p = currentPoints.poll();
                // Compared by identity, since point was taken from this same queue.
                if (p == point) {
                    break;
                }
            }

            checkIfThereIsSomethingToSpeak(p);

            return p.getLatLng();
        }
        return null;
    }

	private void checkIfThereIsSomethingToSpeak(
			NavigationPoint nextNavigationPoint) {
		if (nextNavigationPoint != null
				&& nextNavigationPoint.getInstructions() != null) {
			ttsFacade.speak(nextNavigationPoint.getInstructions());
			// Cleared so that each instruction is spoken only once.
			nextNavigationPoint.clearInstructions();
		}
	}

	private void changeCamera(final LatLng latLng, final float bearing) {
		// With tilt 70, zoom is 13 + 5·70/90 ≈ 16.9, while the applied tilt is clamped to 67.5.
		final float tilt = 70f;
		final CameraPosition pos = CameraPosition
				.builder()
				.bearing(bearing)
				.target(
						SphericalUtil.computeOffset(latLng,
								CAMERA_DISTANCE_OFFSET, bearing))
				.zoom(13 + (5 * (tilt / 90)))
				.tilt(clamp(tilt, 0, 67.5f)).build();

		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	/**
	 * Clamp a value between a min and max range.
	 */
	public static float clamp(float val, float min, float max) {
		// When min > max, min is returned.
		return Math.max(Math.min(val, max), min);
	}
	
	/**
	 * Point on the route. Its instruction is null unless it starts a step, and it is cleared once
	 * spoken.
	 */
	private static class NavigationPoint {
		private LatLng latLng;
		private String instructions;

		public NavigationPoint(final LatLng latLng, final String instructions) {
			this.latLng = latLng;
			this.instructions = instructions;
		}

		public LatLng getLatLng() {
			return latLng;
		}

		public String getInstructions() {
			return instructions;
		}

		public void clearInstructions() {
			this.instructions = null;
		}
	}

	public interface NavigatorCallback {

        void calculationStart();

        void calculationFinished();

        void calculationError(ErrorCode errorCode);

        void targetIsNearBy();
    }
}
