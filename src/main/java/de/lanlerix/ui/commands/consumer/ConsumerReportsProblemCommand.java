/*
 * Finalizes the event's "lotId" with its "messageKey"; any key other than "Ok" leads back to lot
 * search.
 */
package de.lanlerix.ui.commands.consumer;

import de.lanlerix.event.AbstractLanlerixEvent;

public class ConsumerReportsProblemCommand extends AbstractFinalizeForConsumerCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {

		String lotId = event.getString("lotId");
		String msg = event.getString("messageKey");
		finalizeLotForConsumer(msg, lotId);
	}

}
