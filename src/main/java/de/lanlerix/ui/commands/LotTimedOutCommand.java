package de.lanlerix.ui.commands;

import com.android.volley.Response;

import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;

/**
 * Runs when the offer countdown ends. It reloads the lot to tell the provider why the offer ended.
 */
public class LotTimedOutCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		timerFinished(event.getParcelable("parcelable", CommunityLot.class));
	}

	private void timerFinished(final CommunityLot lot) {
		// reload the lot to see whether it was bought meanwhile
		backend.getLot(lot.getId(), new Response.Listener<CommunityLot>() {

			@Override
			public void onResponse(CommunityLot communityLot) {
				if (!app.getPreferences().storeCommunityLot(communityLot)) {
					handleCountDownFinished(communityLot);
				}
			}
		}, new BackendErrorListener() {

			@Override
			public void onErrorCode(ErrorCode errorCode) {
				// On a backend error, the lot carried by the event is used in its state when the
				// timer started.
				handleCountDownFinished(lot);
			}
		});

	}

	private void handleCountDownFinished(CommunityLot communityLot) {

		if (communityLot != null) {

			// A set bought field means a consumer took the lot but did not arrive in time.
			// Otherwise nobody took it.
			if (communityLot.getBought() != null) {
				// show notification consumer did not go to lot in time or did
				// not care at all
				getMapActivity().displayMessageToProviderThatConsumerDidNotReachLotInGivenTime();
			} else {
				getMapActivity().displayMessageToProviderThatNoConsumerHasBeenFound();
			}
		}
	}

}
