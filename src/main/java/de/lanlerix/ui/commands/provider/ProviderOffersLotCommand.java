/*
 * Publishes a provider's parking lot offer. Vehicle id, fee and narrow flags, position and expiry
 * come from the event and are built into a CommunityOffer. The offer is sent to the backend while
 * a progress dialog is shown. On success the returned lot is stored in preferences and the flow
 * moves to OFFERED_LOT; the flow state changes only on success, and failures go to the default
 * listener.
 */
package de.lanlerix.ui.commands.provider;

import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.CommunityOffer;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

import java.util.Date;

public class ProviderOffersLotCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		String vehicleId = event.getString("vehicleId");
		boolean addFee = event.getBoolean("addFee");
		boolean narrow = event.getBoolean("narrow");
		LatLng myPosition = event.getParcelable("latLng", LatLng.class);
		// The "expires" value is taken as milliseconds since the epoch, the unit the Date
		// constructor expects.
		Date selectedTime = new Date(event.getLong("expires"));

		showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
		CommunityOffer offer = new CommunityOffer(myPosition, vehicleId, addFee, 20, narrow, selectedTime);
		backend.offerLot(offer, new Response.Listener<CommunityLot>() {
			@Override
			public void onResponse(CommunityLot response) {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

				Log.i("ProvOffersLotCommand", "success: " + response);

				// Remember the lot on the client.
				pref.storeCommunityLot(false, response);

				// The state changes after the lot is stored, so the lot is already in preferences
				// when OFFERED_LOT takes effect.
				app.changeFlowState(FlowState.OFFERED_LOT);
			}
		}, getDefaultListener(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data));
	}
}
