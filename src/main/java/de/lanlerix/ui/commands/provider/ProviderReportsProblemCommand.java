/*
 * Finalizes the event's "lotId" with its "messageKey". Any key other than "Ok", null included,
 * makes the shared step enter search-my-car mode.
 */
package de.lanlerix.ui.commands.provider;

import de.lanlerix.event.AbstractLanlerixEvent;

public class ProviderReportsProblemCommand extends AbstractFinalizeForProviderCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		String lotId = event.getString("lotId");
		String messageKey = event.getString("messageKey");

		finalizeLotForProvider(lotId, messageKey);
	}

}
