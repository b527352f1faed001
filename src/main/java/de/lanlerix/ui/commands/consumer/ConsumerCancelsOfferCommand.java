/*
 * Cancels the stored offer as a user action, not system-initiated, and returns to lot search once
 * the backend answers, whether it succeeds or fails.
 */
package de.lanlerix.ui.commands.consumer;

import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.commands.AbstractCancelOfferCommand;
import de.lanlerix.utilities.PostAction;

public class ConsumerCancelsOfferCommand extends AbstractCancelOfferCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		cancelOffer(false, new PostAction() {

			@Override
			public void afterAction() {
				showSpacesAndLots();
			}
		});
	}

}
