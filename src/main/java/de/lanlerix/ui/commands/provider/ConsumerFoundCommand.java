package de.lanlerix.ui.commands.provider;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class ConsumerFoundCommand extends AbstractLanlerixCommand {
	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		// The flow state is set before the stored lot is checked, so it changes even when there is
		// no lot and search mode is entered.
		app.changeFlowState(FlowState.CONSUMER_FOUND);
		// read the stored lot and display the consumer on the map
		CommunityLot communityLot = pref.readCommunityLot();
		if (communityLot == null) {
			enterSearchMyCarMode();
			return;
		}

		showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
		//show consumer point on the map
		backend.getLot(communityLot.getId(), new Response.Listener<CommunityLot>() {
			@Override
			public void onResponse(CommunityLot result) {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

				// maybe already in cases where the old consumer is removed
				if (! pref.storeCommunityLot(result)) {
					carsOnMapManager.showConsumer(result);
				}
			}
		}, getDefaultListener(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data));
	}

}
