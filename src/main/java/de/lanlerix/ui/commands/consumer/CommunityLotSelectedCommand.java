/*
 * Reserves the selected community lot for the user's car and, on success, starts the consumer's
 * trip to it. Without a stored car id it only asks for the car dialog and sends no request.
 * Failures go to the fragment's default error listener.
 */
package de.lanlerix.ui.commands.consumer;

import android.content.Intent;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.location.position.ReportBoughtPartService;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;
import de.lanlerix.utilities.TimeService;

public class CommunityLotSelectedCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(final AbstractLanlerixEvent event) {

		String carId = pref.getString("carId", null);
		if (carId == null) {
			LanlerixEventPoster2.postSimpleEvent("openCarDialog");
		} else {
			// make reservation
			showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
			// The reservation carries the lot id from the event, the stored car id and the last
			// known location.
			backend.buyLot(event.getString("lotId"), carId, locationProvider.getLastLocation(),
			        new Response.Listener<CommunityLot>() {

				        @Override
				        public void onResponse(CommunityLot communityLot) {
					        hideProgressDialog(R.string.progress_dialog_title,
					                R.string.progress_dialog_message_send_data);
					        pref.storeCommunityLot(false, communityLot);
					        // The flow state is set before the navigate event is posted.
					        // NavigateToCommunityLotCommand reads it when building its navigator
					        // and enables nearby detection only for COMMUNITY_LOT_CHOSEN.
					        app.changeFlowState(FlowState.COMMUNITY_LOT_CHOSEN);
					        LanlerixEventPoster2.postNavigateToCommunityLot(communityLot);
					        // start reporting position
					        Intent i = new Intent(app.getApplicationContext(), ReportBoughtPartService.class);
					        i.putExtra("delta", TimeService.getInstance().getDelta());
					        i.putExtra("lotId", communityLot.getId());
					        app.startService(i);

				        }

			        }, getDefaultListener(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data));
		}

	}

}
