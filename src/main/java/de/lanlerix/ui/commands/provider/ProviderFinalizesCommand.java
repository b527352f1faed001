/*
 * Finalizes the lot id stored in preferences with key "Ok", so the shared step takes its
 * regular-completion branch.
 */
package de.lanlerix.ui.commands.provider;

import de.lanlerix.event.AbstractLanlerixEvent;

public class ProviderFinalizesCommand extends AbstractFinalizeForProviderCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		finalizeLotForProvider(pref.getLotId(), "Ok");
	}

}
