/*
 * Closes the consumer's deal on the backend with a message key and then moves the app on. It goes
 * to car search when the key is "Ok" and otherwise back to lot search. Errors go to the fragment's
 * default listener with the same progress dialog ids.
 */
package de.lanlerix.ui.commands.consumer;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.DealSummary;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public abstract class AbstractFinalizeForConsumerCommand extends AbstractLanlerixCommand {

	protected void finalizeLotForConsumer(final String msg, String lotId) {
		
		trackEvent("ui_user", "finalizeLotForConsumer", msg);

		showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

		DealSummary summary = new DealSummary();
		summary.setMessageKey(msg);

		Response.Listener<CommunityLot> onLotFinalized = new Response.Listener<CommunityLot>() {

			@Override
			public void onResponse(CommunityLot commLot) {

				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

				// The match is exact and case-sensitive; a null key takes the else branch.
				if ("Ok".equals(msg)) {
					// store new car position
					CommunityLot lot = pref.readCommunityLot();

					// The stored lot must be read before enterSearchMyCarMode, which deletes it
					// from preferences.
					carsOnMapManager.storeNewPositionForCar(lot.getLoc().toLatLng());

					// set flowtype to find cars
					enterSearchMyCarMode();
				} else {
					// show lot search again
					showSpacesAndLots();
				}

			}
		};

		backend.finalizeLot(lotId, summary, onLotFinalized, getDefaultListener(R.string.progress_dialog_title,
		        R.string.progress_dialog_message_send_data));
	}

}
