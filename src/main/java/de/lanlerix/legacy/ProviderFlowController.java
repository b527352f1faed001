/*
 * Drives the provider side of the map screen: offering a community lot, cancelling it, and showing
 * the user's stored car with a route. Offers and cancellations go to the Backend asynchronously,
 * and their success handlers update the flow state and the community lot kept in
 * LanlerixPreferences, which cancelOffer later reads back. Car display goes through showCarOnMap,
 * which either draws the car directly or requests directions, caching the last DirectionsResponse.
 * setActivity and setLocationProvider must be called before the flow methods, since several of
 * them use both without null checks. Dialogs and progress indicators are skipped when the activity
 * is missing or finishing.
 */
package de.lanlerix.legacy;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.CommunityOffer;
import de.lanlerix.backend.dto.lot.DealCancellation;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.car.CarActivity;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.ui.dialogs.provider.OfferCommunitySpotDialog;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.PostAction;

import java.util.Date;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

public class ProviderFlowController implements ProviderFlow {

	/**
	 * Distance below which no route is requested, compared against MapUtil.distance between car
	 * and user; a distance of 15 shows the car directly, while 25 triggers a directions request.
	 */
	private static final int THRESHOLD_SHOW_ROUTE_TO_CAR = 20;
	private static final String TAG = "ProviderFlowController";

	private LanlerixPreferences pref;
	private LanlerixApplication application;
	private MapActivity activity;
	private Backend backend;
	private MapDrawer mapDrawer;
	private LocationProvider locationProvider;

	private ProgressDialog progressDialog;
	/**
	 * Last route received; showCarOnMap reuses it in any flow state except SEARCH_CAR instead of
	 * sending a new request.
	 */
	private DirectionsResponse lastDirectionResponse;

	public ProviderFlowController(final LanlerixApplication application,
			MapDrawer mapDrawer) {
		this.application = application;
		this.mapDrawer = mapDrawer;
		this.backend = application.getBackend();
		pref = application.getPreferences();
	}

	public void setActivity(MapActivity activity) {
		this.activity = activity;
	}

	public void setLocationProvider(LocationProvider locationProvider) {
		this.locationProvider = locationProvider;
	}

	@Override
	public void openOfferLotDialog() {
		// A missing carId means no vehicle has been registered yet, so the user is sent to
		// CarActivity and no offer dialog opens.
		String carId = pref.getString("carId", null);
		if (carId == null) {
			// ist noch gar keine carId hinterlegt, muss die carId zuerst
			// abgefragt werden
			trackEvent("ui_user", "tabevent", "openOfferLotDialogNoVehicle");
			Intent intent = new Intent(activity, CarActivity.class);
			activity.startActivity(intent);
		} else {
			// Car id bei Serveranfragen mitschicken
			StoredCar storedCar = new StoredCar(application);
			LatLng pos = storedCar.getStoredPosition();
			// Without a stored car position the last known location is used and saved, so the
			// dialog and a later search-car mode start from the same point.
			if (pos == null) {
				pos = locationProvider.getLastLatLng();
				storedCar.storeMarkerPosition(pos);
			}
			openDialog(OfferCommunitySpotDialog.newInstance(pos, carId),
					"offerSpotDialog");
		}
	}

	private void openDialog(Fragment f, String tag) {
		// Fragments are added only while an activity is attached and not finishing; otherwise the
		// dialog is dropped without notice.
		if (activity != null && !activity.isFinishing()) {
			activity.getSupportFragmentManager().beginTransaction()
					.add(f, tag).commit();
		}
	}

	@Override
	public void consumerFound() {
	}

	@Override
	public void noConsumerFound() {
	}

	@Override
	public void consumerIsNearby() {
	}

	@Override
	public void displayMessageToProviderThatConsumerDidNotReachLotInGivenTime() {
	}

	@Override
	public void enterSearchMyCarMode() {
		// Hier werden die Marker für den User angezeigt, inklusive Routenplanung
		// zeigt den gespeicherte Marker aus der Preferences an
		pref.removeCommunityLot();
		pref.removeParkingSpace();
		// Switching to SEARCH_CAR before calling showCarOnMap makes it ignore the cached route and
		// request a fresh one.
		application.changeFlowState(FlowState.SEARCH_CAR);
		StoredCar storedCar = new StoredCar(application);
		LatLng carPos = storedCar.getStoredPosition();
		if (carPos == null) {
			// Here the car position equals the user position, so the distance is 0, below the
			// threshold, and the car is shown without a route.
			carPos = locationProvider.getLastLatLngWithMapFallback();
		}
		showCarOnMap(true, carPos);
	}

	private void showCarOnMap(final boolean animate, LatLng carPos) {
		showCarOnMap(animate, carPos,
				locationProvider.getLastLatLngWithMapFallback());
	}

	private void showProgressDialog(int title, int message) {
		if (activity != null && !activity.isFinishing()) {
			// Title and message are resolved through the application context, so they do not
			// depend on the activity.
			String safeTitle = application.getString(title);
			String safeMessage = application.getString(message);
			try {
				// A RuntimeException while showing is logged and leaves progressDialog at its
				// previous value.
				progressDialog = ProgressDialog.show(activity, safeTitle,
						safeMessage, false, false);
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
		}
	}

	private void hideProgressDialog() {
		// Only a dialog that is still showing on a live activity is dismissed; the field keeps its
		// reference afterwards.
		if (activity != null && progressDialog != null
				&& progressDialog.isShowing() && !activity.isFinishing()) {
			try {
				progressDialog.dismiss();
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
		}
	}

	private void showCarOnMap(final boolean animate, LatLng carPos,
			final LatLng lastLatLng) {

		// A null car position falls back to the user position, which gives distance zero and the
		// no-route branch.
		if (carPos == null) {
			carPos = lastLatLng;
		}
		// Final copy so the anonymous listeners can capture the car position after it may have
		// been reassigned.
		final LatLng pos = carPos;

		if (MapUtil.distance(carPos, lastLatLng) < THRESHOLD_SHOW_ROUTE_TO_CAR) {
			// if the distance is small, we do not want to search a route
			displayCarWithoutRoute(lastLatLng, carPos, true);
			return;
		}

		showProgressDialog(R.string.progress_dialog_title,
				R.string.progress_dialog_message_directions);
		// also clears last route
		mapDrawer.clearPolylines();

		// Shared success path for cached and fresh responses: store the response, close the
		// progress dialog, and draw the route from user to car.
		Response.Listener<DirectionsResponse> listener = new Response.Listener<DirectionsResponse>() {

			@Override
			public void onResponse(DirectionsResponse response) {
				lastDirectionResponse = response;

				hideProgressDialog();

				mapDrawer.setDirectionsResponse(lastLatLng, pos, response,
						animate);
			}
		};

		// use the old response, if available; in SEARCH_CAR the route is
		// always fetched again
		if (lastDirectionResponse != null
				&& application.getFlowState() != FlowState.SEARCH_CAR) {
			// The cached response is delivered synchronously, so the progress dialog just shown
			// closes at once and the polylines cleared above are redrawn from it.
			listener.onResponse(lastDirectionResponse);
			return;
		}

		// On a backend error the user gets a toast with the error's message, and the car is still
		// framed together with the user position, without a route.
		backend.getDirections(lastLatLng, carPos, listener,
				new BackendErrorListener() {
					@Override
					public void onErrorCode(ErrorCode errorCode) {
						hideProgressDialog();
						Toast.makeText(application,
								application.getString(errorCode.getMessageId()),
								Toast.LENGTH_LONG).show();
						displayCarWithoutRoute(lastLatLng, pos, animate);
					}
				}, true);
	}

	private void displayCarWithoutRoute(final LatLng lastLatLng,
			LatLng carPos, final boolean animate) {
		// Bounds spanning both points, so the camera frames user and car together.
		LatLngBounds.Builder builder = LatLngBounds.builder();
		builder.include(lastLatLng).include(carPos);
		mapDrawer.showCar(builder.build(), carPos, animate, true);
	}

	private void trackEvent(String category, String action, String label) {
		if (activity != null) {
			activity.trackEvent(category, action, label);
		}
	}

	@Override
	public void setNewPositionForStoredCar() {

		// Ends the crosshair mode entered through enableCrosshair.
		activity.hideCrosshair();
		trackEvent("ui_user", "tabevent", "newPositionForStoredCar");
		// The new car position is taken from the center of the currently visible map region.
		StoredCar storedCar = new StoredCar(application);
		// retrieve the center of the internal map, which is rendered to the
		// screen
		storedCar.storeMarkerPosition(mapDrawer.getMap().getProjection()
				.getVisibleRegion().latLngBounds.getCenter());
		// Re-entering search mode clears the stored lot and parking space and fetches a new route
		// to the stored position.
		enterSearchMyCarMode();
	}

	@Override
	public void onNewPositionForStoredCar(LatLng newPos) {
		trackEvent("ui_user", "dragMarker", "newPositionForStoredCar");
		StoredCar storedCar = new StoredCar(application);
		storedCar.storeMarkerPosition(newPos);
		// No animation here; a new route is requested only in SEARCH_CAR or when none is cached,
		// otherwise the cached one is redrawn.
		showCarOnMap(false, storedCar.getStoredPosition());
	}

	private void afterLotHasBeenOfferedByProvider(final CommunityLot communityLot) {
		// The lot is kept in preferences so that cancelOffer can later send its id to the backend.
		application.changeFlowState(FlowState.OFFERED_LOT);
		if(!pref.storeCommunityLot(communityLot)) {
		}
	}

	@Override
	public void providerOffersLot(String vehicleId, boolean additionalFee,
			boolean narrow, LatLng latLng, final Date expires) {
		// The progress dialog is closed either by the success listener below or by
		// getDefaultListener.
		showProgressDialog(R.string.progress_dialog_title,
				R.string.progress_dialog_message_send_data);

		int TEST_DEFAULT_RADIUS = 20;
		CommunityOffer offer = new CommunityOffer(latLng, vehicleId,
				additionalFee, TEST_DEFAULT_RADIUS, narrow,
				expires);

		// Success switches to OFFERED_LOT and stores the returned lot; errors show an error dialog
		// through getDefaultListener.
		backend.offerLot(offer, new Response.Listener<CommunityLot>() {
			@Override
			public void onResponse(CommunityLot lot) {
				hideProgressDialog();
				Log.i("OfferCommunitySpotDialog", "success: " + lot);
				afterLotHasBeenOfferedByProvider(lot);
			}
		}, getDefaultListener());
	}

	private BackendErrorListener getDefaultListener() {
		return new BackendErrorListener() {
			@Override
			public void onErrorCode(ErrorCode errorCode) {
				// Shared error handling: closes the progress dialog and shows the
				// VolleyErrorHelper error dialog on the activity.
				hideProgressDialog();
				VolleyErrorHelper.showErrorDialog(errorCode, activity);
			}
		};
	}

	@Override
	public void providerFinalizes() {
	}

	@Override
	public void providerInformsViaSocialNetwork() {

	}


	@Override
	public void enableCrosshair() {
		// Switches to NEW_POSITION_FOR_CAR and shows the crosshair; setNewPositionForStoredCar
		// hides it again and stores the chosen position.
		application.changeFlowState(FlowState.NEW_POSITION_FOR_CAR);
		activity.showCrosshair();
	}

	@Override
	public void providerCancelsOffer() {

		// Only the Yes button cancels; that user-initiated cancellation (systemInitiated false)
		// returns to search-car mode once the backend answers.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.cancel_confirmation_dialog_title)
				.setMessage(R.string.provider_cancel_confirmation_dialog_text)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								trackEvent("ui_user", "buttonPressed",
										"providerCancelsOffer");
								cancelOffer(false, new PostAction() {
									@Override
									public void afterAction() {
										enterSearchMyCarMode();
									}
								});
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog, we do not have to
								// do anything
							}
						});
		// Create the AlertDialog object and show it
		showDialog(builder.create());
	}

	@Override
	public void displayMessageToProviderThatConsumerHasCanceledTheOffer() {

	}

	@Override
	public void openProviderReportsProblemDialog() {

	}

	@Override
	public void providerReportsProblem(String messageKey, String lotId) {

	}

	private void cancelOffer(final boolean systemInitiated, final PostAction action) {
		// With no stored lot nothing is sent, and the PostAction never runs.
		CommunityLot communityLot = pref.readCommunityLot();
		if (communityLot != null) {
			Log.i(TAG, "lot canceled "+systemInitiated+" "+communityLot.getId());
			showProgressDialog(R.string.progress_dialog_title,
					R.string.progress_dialog_message_send_data);
			DealCancellation cancellation = new DealCancellation();
			cancellation.setSystemInitiated(systemInitiated);
			// The cancellation carries the user's last known location.
			cancellation.setLoc(locationProvider.getLastLatLng());
			backend.cancelLot(communityLot.getId(), cancellation, new
					Response
					.Listener<CommunityLot>() {
				@Override
				public void onResponse(CommunityLot lot) {
					hideProgressDialog();
					// The stored lot is removed on success and on error alike, so afterAction
					// continues without a lot either way.
					pref.removeCommunityLot();
					// A detached activity gets no feedback dialog, as in showDialog.
					if (activity != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setMessage(R.string.cancelation_feedback)
								.setPositiveButton(android.R.string.ok, new
										DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// empty
											}
										});
						showDialog(builder.create());
					}
					action.afterAction();
				}
			}, new BackendErrorListener() {
				@Override
				public void onErrorCode(ErrorCode errorCode) {
					hideProgressDialog();
					pref.removeCommunityLot();
					// The toast joins the generic cancel-failure text and the specific error
					// message on two lines.
					Toast.makeText(application,
							application.getString(R.string.error_unable_to_cancel)
							+"\n"+application
							.getString(errorCode.getMessageId()),
							Toast.LENGTH_LONG).show();
					action.afterAction();
				}
			});
		}
	}

	private void showDialog(Dialog d) {
		// Dialogs are shown only for a live activity; a RuntimeException on show is logged rather
		// than passed on.
		if (activity != null && !activity.isFinishing()) {
			try {
				d.show();
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
		}
	}

}
