/*
 * Shared finalize step for provider commands: sends the backend a DealSummary with a message key
 * for the given lot, keeping a progress dialog open until the reply. On success, the key "Ok"
 * clears the stored car position and shows spaces and lots. Any other key counts as a reported
 * problem and switches to search-my-car mode; errors go to the default listener.
 */
package de.lanlerix.ui.commands.provider;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.DealSummary;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public abstract class AbstractFinalizeForProviderCommand extends AbstractLanlerixCommand {

	protected void finalizeLotForProvider(String lotId, final String messageKey) {
		showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
		trackEvent("ui_user", "finalizeLotForProvider", messageKey);
		// message in order to provide feedback for the consumer
		DealSummary summary = new DealSummary();
		summary.setMessageKey(messageKey);
		backend.finalizeLot(lotId, summary, new Response.Listener<CommunityLot>() {
			@Override
			public void onResponse(CommunityLot result) {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
				// The constant goes first, so a null key takes the problem branch instead of
				// throwing.
				if ("Ok".equals(messageKey)) {
					// finalize regular -> only reset the local data
					carsOnMapManager.removePositionForStoredCar();
					showSpacesAndLots();
				}
				else {
					// a problem was reported - show map
					enterSearchMyCarMode();
				}
			}
		}, getDefaultListener(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data));
	}

}
