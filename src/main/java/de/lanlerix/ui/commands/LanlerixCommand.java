/*
 * Runs one command for one event, with the map fragment supplying the app's services.
 */
package de.lanlerix.ui.commands;

import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.map.NewLanlerixMapFragment2;

public interface LanlerixCommand {
	
	void execute(NewLanlerixMapFragment2 fragment, AbstractLanlerixEvent event);
	
}
