/*
 * Tells the backend the consumer has reached the chosen lot, then requests navigation again with
 * the lot it returns. Failures go to the fragment's default listener.
 */
package de.lanlerix.ui.commands.consumer;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class IAmNearByCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
		// The state changes before the request, so it stays I_AM_NEARBY even if the call fails.
		// NavigateToCommunityLotCommand posts CONSUMER_NEARBY only in COMMUNITY_LOT_CHOSEN, so its
		// nearby callback stops posting.
		app.changeFlowState(FlowState.I_AM_NEARBY);

		CommunityLot lot = pref.readCommunityLot();

		backend.approachLot(lot.getId(), new Response.Listener<CommunityLot>() {

			@Override
			public void onResponse(CommunityLot communityLot) {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
				LanlerixEventPoster2.postNavigateToCommunityLot(communityLot);
			}

		}, getDefaultListener(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data));

	}

}
