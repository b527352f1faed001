/*
 * Tells the user about a lot-state mismatch with a long toast; the event's data is not read.
 */
package de.lanlerix.ui.commands;

import android.widget.Toast;

import de.lanlerix.R;
import de.lanlerix.event.AbstractLanlerixEvent;

public class StateMissmatchCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		Toast.makeText(getApplicationContext(), R.string.lot_state_missmatch, Toast.LENGTH_LONG).show();
	}

}
