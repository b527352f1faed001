/*
 * Shows the user's current car, or an empty state, as the first step of the car flow. With a
 * vehicle in the arguments it fills make, model, trim, year, a color swatch with an optional color
 * name and an emobil row, and its button starts a change. Without one it inflates a separate
 * layout whose button starts adding a car. Both buttons report to the host through
 * CarFragmentCallback, set in onAttach.
 */
package de.lanlerix.ui.car;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.user.Vehicle;

public class CarOverviewFragment extends SherlockDialogFragment {

	private static final String VEHICLE = "vehicle";
	private CarFragmentCallback callback;

	public static CarOverviewFragment newInstance(final Vehicle vehicle) {
		final CarOverviewFragment frag = new CarOverviewFragment();
		final Bundle args = new Bundle();
		// The vehicle travels as a Parcelable so it survives recreation; a null vehicle selects
		// the no-car layout.
		args.putParcelable(VEHICLE, vehicle);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		callback = (CarFragmentCallback) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setTitle(R.string.car_data);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Null when newInstance was given null, which chooses the else branch.
		final Vehicle vehicle = getArguments().getParcelable(VEHICLE);
		final ViewGroup root;
		if (vehicle != null) {

			root = ViewGroup.class.cast(inflater.inflate(R.layout.car_overview_fragment_has_car, container, false));

			final Button button = (Button) root.findViewById(R.id.change_car_button);
			final TextView makeText = (TextView) root.findViewById(R.id.car_overview_make);
			final TextView modelText = (TextView) root.findViewById(R.id.car_overview_model);
			final TextView trimText = (TextView) root.findViewById(R.id.car_overview_trim);
			final TextView yearText = (TextView) root.findViewById(R.id.car_overview_year);
			final TableRow emobilRow = (TableRow) root.findViewById(R.id.tableRow5);

			final TextView colorTextView = (TextView) root.findViewById(R.id.car_overview_color);
			final TextView colorAsTextTextView = (TextView) root.findViewById(R.id.car_overview_color_as_text);
			final TableRow colorAsTextRow = (TableRow) root.findViewById(R.id.tableRow7);

			if (vehicle.getColor() != null) {
				// Only reached when getColor is non-null; the int from getColorValue is compared
				// with each parsed resource value.
				final int vehicleColor = vehicle.getColorValue();
				colorTextView.setBackgroundColor(vehicleColor);
				String colorValues[] = getResources().getStringArray(R.array.car_colors_values);

				// set translated color-text if the color is one of the known values

				colorAsTextTextView.setText("");
				// Hidden by default and shown only when the color matches a known value.
				colorAsTextRow.setVisibility(View.GONE);
				// The first exact match wins; e.g. if the color equals the third value, the third
				// label is shown, so car_colors_labels needs an entry at every index that can
				// match.
				for (int i = 0; i < colorValues.length; i++) {
					if (Color.parseColor(colorValues[i]) == vehicleColor) {
						String colorLabels[] = getResources().getStringArray(R.array.car_colors_labels);
						colorAsTextTextView.setText(colorLabels[i]);
						colorAsTextRow.setVisibility(View.VISIBLE);
						break;
					}
				}

			} else {
				// With no stored color the swatch is transparent and the name row keeps the
				// layout's own visibility.
				colorTextView.setBackgroundColor(Color.TRANSPARENT);
			}
			makeText.setText(vehicle.getMake());
			modelText.setText(vehicle.getModel());
			String trim = vehicle.getTrim();
			// Null or empty shows the same no-trim label that CarActivity.trimChosen turns back
			// into an empty trim.
			if (trim == null || trim.length() == 0) {
				trim = getString(R.string.car_dialog_no_trim);
			}
			trimText.setText(trim);
			// Year is boxed, so a null year shows an empty field.
			yearText.setText(vehicle.getYear() == null ? "" : String.valueOf(vehicle.getYear()));
			final Boolean emobil = vehicle.getEmobil();
			// A null flag counts as false and hides the row.
			if (emobil != null && emobil) {
				emobilRow.setVisibility(View.VISIBLE);
			} else {
				emobilRow.setVisibility(View.GONE);
			}

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Passes the vehicle taken from the arguments; the host decides what to do
					// with it.
					callback.changeCarData(vehicle);
				}
			});

		} else {
			root = ViewGroup.class.cast(inflater.inflate(R.layout.car_overview_fragment_no_car, container, false));
			final View button = root.findViewById(R.id.no_car_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// With no car the flow starts directly at adding one.
					callback.addCarData();
				}
			});

		}
		return root;
	}

}
