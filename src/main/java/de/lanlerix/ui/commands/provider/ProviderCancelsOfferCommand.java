/*
 * Cancels the provider's current offer through the shared cancelOffer helper with false. The
 * PostAction then returns the UI to search-my-car mode.
 */
package de.lanlerix.ui.commands.provider;

import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.commands.AbstractCancelOfferCommand;
import de.lanlerix.utilities.PostAction;

public class ProviderCancelsOfferCommand extends AbstractCancelOfferCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		cancelOffer(false, new PostAction() {
			@Override
			public void afterAction() {
				enterSearchMyCarMode();
			}
		});
	}

}
