/*
 * Steps of the car selection flow that fragments report to their host activity, which each
 * fragment casts to this type in onAttach.
 */
package de.lanlerix.ui.car;

import de.lanlerix.backend.dto.user.CarModel;
import de.lanlerix.backend.dto.user.Vehicle;

public interface CarFragmentCallback{
	void changeCarData(Vehicle vehicle);
	void addCarData();
	void makeChosen(String make);
	void modelChosen(String make, String model);
	void carModelChosen(CarModel model);
	void trimChosen(String make, String model, String trim, CarModel[] models);
	void carModelAndColorChosen(CarModel model, String color);
}
