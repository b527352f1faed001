/*
 * Hosts a multi-step flow for picking a car and its color and saving it to the backend, swapping
 * one fragment at a time into R.id.content_frame. The fragments report back through
 * CarFragmentCallback, and each step either fetches the next list from Backend behind a modal
 * progress dialog or skips ahead when only one choice exists: make, model, trim, year, color, then
 * save. currentVehicle is read from the stored user in onCreate and decides at the end whether the
 * car is changed or added. After a successful save the stored user is updated and the overview is
 * rebuilt, while every backend failure goes through getErrorListener.
 */
package de.lanlerix.ui.car;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.user.CarModel;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.backend.dto.user.Vehicle;
import de.lanlerix.ui.LanlerixFragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.app.ProgressDialog;

public class CarActivity extends LanlerixFragmentActivity implements CarFragmentCallback {

	private static final String TAG = "CarActivity";
	/**
	 * Vehicle shown in the overview and used on save; null when the user has no car yet, which
	 * makes the final save an add instead of a change.
	 */
	private Vehicle currentVehicle;
	/**
	 * Set before each backend request and replaced on the next one; it keeps its reference after
	 * being dismissed.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final User user = preferences.readUser();
		// Read once here; afterwards it changes only from the backend's reply to a save.
		currentVehicle = user.getCurrentVehicle();

		showOverview();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		trackEvent("ui_user", "menu", "vehicle_back");
		// Once no back stack entries remain, the activity closes as well.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow leaves the whole car flow at once, whatever step is shown.
				trackEvent("ui_user", "menu", "vehicle_home");
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected String getScreenName() {
		return "Car";
	}

	/**
	 * Returns to the first screen showing currentVehicle; it runs on create and after each
	 * successful save, so the overview reflects the stored data.
	 */
	private void showOverview() {
		// delete all fragments from back stack
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		trackEvent("ui_user", "menu", "vehicle_overview");
		changeFragment(CarOverviewFragment.newInstance(currentVehicle));
	}
	
	/**
	 * Shows a modal "in process" dialog.
	 */
	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(this, getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_message_send_data));
		// Cancelable, so the user can dismiss it while the request keeps running; the response
		// handler still swaps the fragment afterward.
		progressDialog.setCancelable(true);
	}
	
	/**
	 * Hides the modal dialog if it is shown.
	 */
	private void hideProgressDialog() {
		// close the modal "in process" dialog
		if (!isFinishing() && progressDialog != null) progressDialog.dismiss();
	}

	/**
	 * Every request goes through here, so the dialog is open before the call starts;
	 * changeFragment closes it on success and the error listener on failure.
	 */
	private Backend getBackendAndShowProgressDialog() {
		showProgressDialog();
		return backend;
	}

	// callback from car overview fragment when user changes the assigned car
	@Override
	public void changeCarData(Vehicle vehicle) {
		// The vehicle argument is not used: changing starts the same make selection as adding, and
		// currentVehicle later decides which backend call saves the result.
		addCarData();
	}

	// callback from car overview fragment when user adds new car
	@Override
	public void addCarData() {
		Backend backend = getBackendAndShowProgressDialog();
		backend.getCarMakes(new Response.Listener<String[]>() {
			@Override
			public void onResponse(String[] result) {
				trackEvent("ui_user", "menu", "vehicle_makes");
				// The fetched make names become the arguments of the make list.
				changeFragment(CarMakeFragment.newInstance(result));
			}
		}, getErrorListener());

	}

	@Override
	public void makeChosen(final String make) {
		Backend backend = getBackendAndShowProgressDialog();

		backend.getModelsForMake(make, new Response.Listener<String[]>() {

			@Override
			public void onResponse(String[] result) {
				trackEvent("ui_user", "menu", "vehicle_models");
				// make is kept so the model list can hand it back together with the chosen model.
				changeFragment(CarModelFragment.newInstance(make, result));
			}
		}, getErrorListener());
	}

	/**
	 * Replaces the shown step without a back stack entry.
	 */
	private void changeFragment(Fragment carFragment) {
		// A response can arrive after the activity has started finishing; then nothing is
		// committed and the dialog is left alone.
		if (!isFinishing()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, carFragment);
			ft.commit();

			// close the modal "in process" dialog
			hideProgressDialog();
		}
	}

	@Override
	public void modelChosen(final String make, final String model) {
		Backend backend = getBackendAndShowProgressDialog();

		backend.getTrimForModelAndMake(make, model, new Response.Listener<CarModel[]>() {
			@Override
			public void onResponse(CarModel[] models) {
				// The set reduces the models to distinct trims; e.g. trims "A", "A", "B" give two
				// entries and the trim list is shown, while "A", "A" give one and the trim step is
				// skipped.
				Set<String> trimList = new HashSet<String>();
				for (CarModel carModel : models) {
					trimList.add(carModel.getTrim());
				}
				// if there is just one trim, skip the trim selection fragment
				if (trimList.size() == 1) {
					trimChosen(make, model, trimList.iterator().next(), models);
				} else {
					// The label standing for an empty trim is handed to the trim list; trimChosen
					// maps it back.
					String fallbackString = getString(R.string.car_dialog_no_trim);
					trackEvent("ui_user", "menu", "vehicle_trim");
					changeFragment(CarTrimFragment.newInstance(make, model, models, fallbackString));
				}
			}
		}, getErrorListener());
	}

	@Override
	public void trimChosen(String make, String model, String trim, CarModel[] models) {
		String fallbackString = getString(R.string.car_dialog_no_trim);
		// Turns the no-trim label back into the empty trim value so the filter below can match
		// models without a trim.
		if (fallbackString.equals(trim))
			trim = "";

		// filter all years for the given model and trim
		final List<CarModel> carModelsWithTrim = new ArrayList<CarModel>();
		// Keeps only models whose trim equals the chosen one; e.g. trim "A" matching two models
		// shows the year list, one match jumps to the color step, and no match gives an empty year
		// list.
		for (CarModel carModel : models) {
			if (trim.equals(carModel.getTrim())) {
				carModelsWithTrim.add(carModel);
			}
		}
		if (carModelsWithTrim.size() == 1) {
			// only one year choosable. Skip the year selection fragment
			carModelChosen(carModelsWithTrim.get(0));
		} else {
			trackEvent("ui_user", "menu", "vehicle_year");
			changeFragment(CarYearFragment.newInstance(make, model, trim, carModelsWithTrim.toArray(new CarModel[carModelsWithTrim.size()])));
		}
	}

	@Override
	public void carModelChosen(CarModel model) {
		// The picker starts from the current car's color, or black "#000000" when there is no car
		// or it has no color.
		String color = null;
		if (currentVehicle != null) {
			color = currentVehicle.getColorWithHashKey();
		}
		if (color == null) {
			color = "#000000";
		}
		trackEvent("ui_user", "menu", "vehicle_color");
		changeFragment(ColorPickerFragment.newInstance(color, model));
	}

	@Override
	public void carModelAndColorChosen(final CarModel model, final String color) {
		Log.i(TAG, "changed car data, color = " + color + " model = " + model);

		if (currentVehicle != null) {
			// currentVehicle itself is passed to model.fillVehicle with the color and then sent,
			// so the object held here is the one changed.
			model.fillVehicle(currentVehicle, color);
			Backend backend = getBackendAndShowProgressDialog();
			backend.changeVehicle(currentVehicle, new Response.Listener<Vehicle>() {

				@Override
				public void onResponse(Vehicle response) {
					// The reply is written into the stored user before showOverview, and
					// currentVehicle is re-read from it so the overview shows the saved vehicle.
					final User currentUser = preferences.readUser();
					currentUser.setVehicle(response);
					preferences.storeUser(currentUser);
					currentVehicle = currentUser.getCurrentVehicle();
					showOverview();
				}
			}, getErrorListener());

		} else {
			// adding car; currentVehicle stays null until the backend has added it
			Vehicle newVehicle = new Vehicle();

			model.fillVehicle(newVehicle, color);
			Backend backend = getBackendAndShowProgressDialog();
			backend.addVehicle(newVehicle, new Response.Listener<User>() {

				@Override
				public void onResponse(User response) {
					final User currentUser = preferences.readUser();
					// The add reply is a whole user; only its vehicle list goes into the stored
					// user, and currentVehicle comes from the reply so the next save is a change.
					currentUser.setVehicles(response.getVehicles());
					preferences.storeUser(currentUser);
					currentVehicle = response.getCurrentVehicle();
					showOverview();
				}
			}, getErrorListener());
		}

	}

	private BackendErrorListener getErrorListener() {
		// A fresh listener per request; any error code closes the progress dialog and shows an
		// error dialog, leaving the current step on screen so the user can try again.
		return new BackendErrorListener() {
			@Override
			public void onErrorCode(ErrorCode errCode) {
				hideProgressDialog();
				VolleyErrorHelper.showErrorDialog(errCode, CarActivity.this);
			}
		};
	}
}
