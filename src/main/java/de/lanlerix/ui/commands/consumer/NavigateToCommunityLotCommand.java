/*
 * Builds a route to the stored community lot and installs it as the map's Navigator. Its callbacks
 * drive the progress dialog, nearby detection and error handling. Without a stored lot it does
 * nothing.
 */
package de.lanlerix.ui.commands.consumer;

import de.lanlerix.R;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.event.UIEventSource;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;
import de.lanlerix.ui.map.navigation.Navigator;

public class NavigateToCommunityLotCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {

		CommunityLot commLot = pref.readCommunityLot();
		if (commLot != null) {
			startNavigationToCommunityLot(commLot);
		}
	}

	private void startNavigationToCommunityLot(final CommunityLot communityLot) {

		// The state is captured once, so the last constructor argument is true only when
		// navigation starts in COMMUNITY_LOT_CHOSEN.
		final FlowState state = app.getFlowState();

		mapCallbackHandler.setNavigator(new Navigator(communityLot, getMap(), locationProvider
		        .getLastLatLngWithMapFallback(), getApplicationContext(), new Navigator.NavigatorCallback() {

			@Override
			public void calculationStart() {
				showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);
			}

			@Override
			public void targetIsNearBy() {
				// This check reads the live state, not the captured one. After IAmNearByCommand
				// switches to I_AM_NEARBY, later nearby callbacks post nothing.
				if (app.getFlowState() == FlowState.COMMUNITY_LOT_CHOSEN) {

					LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_NEARBY);

				}
			}

			@Override
			public void calculationFinished() {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);
			}

			@Override
			public void calculationError(ErrorCode errorCode) {
				hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);
				showLongToast(errorCode.getMessageId());
				// A failed route abandons the lot: showSpacesAndLots clears it from preferences
				// and returns to lot search.
				showSpacesAndLots();
			}
		}, (state == FlowState.COMMUNITY_LOT_CHOSEN)));
	}

}
