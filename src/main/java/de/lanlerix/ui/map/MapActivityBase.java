/*
 * Hosts the dialogs of the map screen and is extended by a concrete map activity. Progress dialogs
 * are cached in a concurrent map keyed by their title and text resource ids, so showing the same
 * pair twice reuses one dialog until it is hidden. Fragment dialogs take the current community
 * lot, parking space or stored vehicle id from the preferences when they open. The alert dialogs
 * answer their buttons by posting events through LanlerixEventPoster2, tracking UI events or
 * changing the application's flow state, and leave the reaction to whatever handles those events.
 */
package de.lanlerix.ui.map;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.event.UIEventSource;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.dialogs.consumer.ConsumerReportsProblemDialog;
import de.lanlerix.ui.dialogs.consumer.ConsumerSendMessageDialog;
import de.lanlerix.ui.dialogs.consumer.ParkingSpaceNavDetailsDialog;
import de.lanlerix.ui.dialogs.consumer.ProviderDetailsDialog;
import de.lanlerix.ui.dialogs.provider.ConsumerDetailsDialog;
import de.lanlerix.ui.dialogs.provider.OfferCommunitySpotDialog;
import de.lanlerix.ui.dialogs.provider.ProviderReportsProblemDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

public abstract class MapActivityBase extends GoogleApiAwareActivity{
	/**
	 * Holds at most one progress dialog per (titleId, textId) pair; an entry lives from the first
	 * show until hideProgressDialog removes it, and a hidden but still cached dialog can be shown
	 * again.
	 */
	private Map<Pair<Integer, Integer>, Dialog> progressDialogs = new ConcurrentHashMap<Pair<Integer, Integer>, Dialog>();

	/**
	 * Creates the dialog only when no entry exists for the pair; if one exists but is not showing
	 * it is shown again, and if it is already showing nothing happens, so calling this twice with
	 * (1, 2) leaves a single visible dialog.
	 */
	public void showProgressDialog(int titleId, int textId) {
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(titleId, textId);
		final Dialog dialog = progressDialogs.get(key);
		if (null == dialog || !dialog.isShowing()) {
			if (null == dialog) {
				String title = this.getString(titleId);
				String text = this.getString(textId);
				Dialog progressDialog = ProgressDialog.show(this, title, text, false, false);
				progressDialogs.put(key, progressDialog);
			} else {
				dialog.show();
			}
		}
	}

	/**
	 * Dismisses the dialog only if it is showing, but always drops the entry, so the next
	 * showProgressDialog with the same ids builds a fresh dialog from the strings.
	 */
	public void hideProgressDialog(int titleId, int textId) {
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(titleId, textId);
		final Dialog dialog = progressDialogs.get(key);
		if (null != dialog) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			progressDialogs.remove(key);
		}
	}
	
	protected void openConsumerDetailsDialog() {
		CommunityLot communityLot = getPreferences().readCommunityLot();
		ConsumerDetailsDialog consumerDetailsDialog = ConsumerDetailsDialog.newInstance(communityLot);
		getSupportFragmentManager().beginTransaction().add(consumerDetailsDialog, "consumerDetailsDialog").commit();
	}

	/**
	 * Offering a lot needs a vehicle id stored under "carId"; without it no offer dialog opens,
	 * the case is tracked and an "openCarDialog" event is posted instead.
	 */
	public void openOfferLotDialog(LatLng latLng) {
		String vehicleId = getPreferences().getString("carId", null);
		if (vehicleId == null) {
			trackEvent("ui_user", "tabevent", "openOfferLotDialogNoVehicle");
			LanlerixEventPoster2.postSimpleEvent("openCarDialog");
		} else {
			OfferCommunitySpotDialog fragment = OfferCommunitySpotDialog.newInstance(latLng, vehicleId);
			getSupportFragmentManager().beginTransaction().add(fragment, "offerSpotDialog").commit();
		}
	}

	public void openConsumerReportsProblemDialog() {
		ConsumerReportsProblemDialog consumerReportsProblemDialog = ConsumerReportsProblemDialog.newInstance(getPreferences().readCommunityLot());
		getSupportFragmentManager().beginTransaction().add(consumerReportsProblemDialog, "consumerReportsProblemDialog").commit();
	}

	protected void showNavDetailsForCommunityLot() {
		trackEvent("ui_user", "markerInfoWindow", "showNavDetailsForCommunityLot");
		CommunityLot communityLot = getPreferences().readCommunityLot();
		// The cast requires the fragment at R.id.map to be a NewLanlerixMapFragment2.
		NewLanlerixMapFragment2 lanlerixMapFragment = (NewLanlerixMapFragment2) getSupportFragmentManager().findFragmentById(R.id.map);
		// The provider details need the map fragment's last known position from its location
		// scanner, which is passed along with the stored lot.
		ProviderDetailsDialog dialog = ProviderDetailsDialog.newInstance(communityLot, lanlerixMapFragment.getLocationScanner().getLastLatLng());
		dialog.show(getSupportFragmentManager(), "consumerDetailsDialog");
	}

	/**
	 * The parking space is read from the preferences at call time, so the dialog shows whatever
	 * space was stored last.
	 */
	protected void showNavDetailsForParkingSpace() {
		trackEvent("ui_user", "markerInfoWindow", "showNavDetailsForParkingSpace");
		ParkingSpace spot = getPreferences().readParkingSpace();
		ParkingSpaceNavDetailsDialog infoDialog = ParkingSpaceNavDetailsDialog.newInstance(spot);
		infoDialog.show(getSupportFragmentManager(), "parkingSpaceNavDetailsDialog");
	}

	public void openProviderReportsProblemDialog() {
		CommunityLot communityLot = getPreferences().readCommunityLot();
		ProviderReportsProblemDialog providerReportsProblemDialog = ProviderReportsProblemDialog.newInstance(communityLot);
		getSupportFragmentManager().beginTransaction().add(providerReportsProblemDialog, "providerReportsProblemDialog").commit();
	}

	/**
	 * Lets the consumer acknowledge the provider's cancelation before navigation to the lot is
	 * requested.
	 */
	public void displayMessageToConsumerAfterProviderCanceledTheOffer() {
		new AlertDialog.Builder(this).setMessage(R.string.consumer_provider_canceled_offer).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The lot is read when OK is pressed, not when the dialog opens; if it is gone by
				// then, nothing is posted.
				CommunityLot cLot = getPreferences().readCommunityLot();
				if(cLot != null) {
					LanlerixEventPoster2.postNavigateToCommunityLot(cLot);
				}
			}
		}).create().show();
	}

	public void showConsumerFoundMessageDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.consumer_found_dialog_text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	public void displayMessageToProviderThatConsumerDidNotReachLotInGivenTime() {
		new AlertDialog.Builder(this).setMessage(R.string.provider_consumer_not_in_given_time).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}
	
	public void displayMessageToProviderThatConsumerHasCanceledTheOffer() {
		new AlertDialog.Builder(this).setMessage(R.string.provider_consumer_canceled_offer).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The lot is read again at click time; when none is stored, no mode change is
				// posted.
				CommunityLot cLot = getPreferences().readCommunityLot();
				// The deal is over: the provider returns to the car, the lot dropped.
				if(cLot != null) {
					LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
				}
			}
		}).create().show();
	}

	public void displayMessageToProviderThatNoConsumerHasBeenFound() {
		// The flow state switches to SEARCH_CAR before the dialog appears, so it has already
		// changed whether or not the provider ever presses OK.
		getLanlerixApplication().changeFlowState(FlowState.SEARCH_CAR);
		new AlertDialog.Builder(this).setMessage(R.string.provider_no_consumer_found).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Only "yes" posts the cancel confirmation and tracks it; "no" closes the dialog with no
	 * further effect.
	 */
	public void showConfirmationQuestionForProviderCancelation() {
		new AlertDialog.Builder(this).setTitle(R.string.cancel_confirmation_dialog_title).setMessage(R.string.provider_cancel_confirmation_dialog_text)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_CANCELS_OFFER_CONFIRMATION);
						trackEvent("ui_user","buttonPressed", "providerCancelsOffer");
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Same pattern as the provider question: the confirmation event is posted only on "yes".
	 */
	public void showConfirmationQuestionForConsumerCancelation() {
		new AlertDialog.Builder(this).setTitle(R.string.cancel_confirmation_dialog_title).setMessage(R.string.consumer_cancel_confirmation_dialog_text)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_CANCEL_OFFER_CONFIRMATION);
						trackEvent("ui_user","buttonPressed", "consumerCanceledOffer");
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	public void showCancelationFeedback() {
		new AlertDialog.Builder(this).setMessage(R.string.cancelation_feedback).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}
	public void showConsumerMessagesDialog(String lotId) {
		ConsumerSendMessageDialog fragment = ConsumerSendMessageDialog.newInstance(lotId);
		getSupportFragmentManager().beginTransaction().add(fragment, "consumerMessageDialog").commit();
	}
	
	/**
	 * Resolves the resource to text and delegates, so both overloads show the same plain OK
	 * dialog.
	 */
	public void displayMessage(int resourceId) {
		displayMessage(this.getString(resourceId));
	}

	public void displayMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}


}
