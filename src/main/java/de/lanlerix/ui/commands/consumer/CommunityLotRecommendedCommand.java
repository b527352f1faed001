/*
 * Saves the recommended lot carried in the event's "lot" parcelable to preferences, then switches
 * the app to the recommended-lot flow state, without contacting the backend.
 */
package de.lanlerix.ui.commands.consumer;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class CommunityLotRecommendedCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		CommunityLotInfo lot = event.getParcelable("lot", CommunityLotInfo.class);
		pref.storeCommunityLotInfoRecommendation(lot);
		app.changeFlowState(FlowState.COMMUNITY_LOT_RECOMMENDED);
	}

}
