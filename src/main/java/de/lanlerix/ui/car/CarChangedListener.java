/*
 * Single callback that receives the vehicle after a car change.
 */
package de.lanlerix.ui.car;

import de.lanlerix.backend.dto.user.Vehicle;

public interface CarChangedListener {
	public void carChanged(Vehicle vehicle);
}
