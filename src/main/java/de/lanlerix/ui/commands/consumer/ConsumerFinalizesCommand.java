/*
 * Finalizes the stored lot id with key "Ok", which saves the new car position and starts car
 * search.
 */
package de.lanlerix.ui.commands.consumer;

import de.lanlerix.event.AbstractLanlerixEvent;

public class ConsumerFinalizesCommand extends AbstractFinalizeForConsumerCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {

		String lotId = pref.getLotId();
		finalizeLotForConsumer("Ok", lotId);
	}

}
