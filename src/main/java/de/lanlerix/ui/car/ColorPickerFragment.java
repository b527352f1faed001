/*
 * Dialog for choosing a car color, either from a predefined list or from a free color wheel, and
 * reporting the car model with a hex color string to the host activity. newInstance stores the
 * previous color string and the car model in the arguments. onCreateView parses the old color,
 * wires the ColorPicker and its SV bar, and sets up a spinner whose selection switches between a
 * solid preview area and the wheel. onColorChanged keeps selectedColor current, and the button
 * reads it when a free color is chosen.
 */
package de.lanlerix.ui.car;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import de.lanlerix.R;
import de.lanlerix.backend.dto.user.CarModel;

public class ColorPickerFragment extends SherlockDialogFragment implements ColorPicker.OnColorChangedListener {

	private static final String OLD_COLOR = "oldColor";
	private static final String MODEL = "model";

	public static ColorPickerFragment newInstance(final String oldColor, final CarModel carModel) {
		ColorPickerFragment dialog = new ColorPickerFragment();
		Bundle args = new Bundle();
		args.putString(OLD_COLOR, oldColor);
		args.putParcelable(MODEL, carModel);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Host activity cast in onAttach; it receives the final choice.
	 */
	private CarFragmentCallback listener;
	/**
	 * Latest wheel color; starts as the old color.
	 */
	private int selectedColor;
	private Spinner spinner;

	public ColorPickerFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (CarFragmentCallback) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.actionbar_car_color);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.color_picker_fragment, container, false);
		// Any RuntimeException from parsing the old color string is swallowed, leaving 0, which is
		// fully transparent black.
		int oldColor = 0;
		try {
			oldColor = Color.parseColor(getArguments().getString(OLD_COLOR));
		} catch (RuntimeException e) {
			// ignore
		}
		// Starting from the old color means pressing the button without touching the wheel returns
		// that color.
		selectedColor = oldColor;

		final ColorPicker colorPicker = (ColorPicker) rootView.findViewById(R.id.picker);
		final SVBar svBar = (SVBar) rootView.findViewById(R.id.svbar);

		colorPicker.setOnColorChangedListener(this);
		colorPicker.addSVBar(svBar);
		colorPicker.setOldCenterColor(oldColor);

		final RelativeLayout colorArea = (RelativeLayout) rootView.findViewById(R.id.car_color_area);

		// There may be more labels than values; label positions beyond the value array stand for
		// the free picker.
		String[] colorLabels = getResources().getStringArray(R.array.car_colors_labels);
		spinner = (Spinner) rootView.findViewById(R.id.car_color_spinner);
		spinner.setAdapter(new CarColorSpinnerAdapter(getActivity(), R.layout.car_color_spinner_row, colorLabels, inflater));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] colors = getResources().getStringArray(R.array.car_colors_values);
				// entries past the predefined colors open the free color picker
				if (position + 1 > colors.length) {
					colorPicker.setVisibility(View.VISIBLE);
					svBar.setVisibility(View.VISIBLE);
					colorArea.setVisibility(View.GONE);
				} else {
					colorPicker.setVisibility(View.GONE);
					svBar.setVisibility(View.GONE);
					colorArea.setVisibility(View.VISIBLE);
					// Shows the predefined color for this position as a solid preview.
					colorArea.setBackgroundColor(Color.parseColor(colors[position]));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button button = (Button) rootView.findViewById(R.id.car_color_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] colors = getResources().getStringArray(R.array.car_colors_values);
				String color;
				// Same test as in the spinner listener: an index past the predefined values means
				// the wheel color is used.
				if (spinner.getSelectedItemId() + 1 > colors.length) {
					// Masks away alpha and prints six uppercase hex digits, e.g. 0xFF3366CC
					// becomes "#3366CC".
					color = String.format("#%06X", (0xFFFFFF & selectedColor));
				} else {
					color = colors[(int) spinner.getSelectedItemId()];
				}
				// Passes on the same car model that was given to newInstance.
				listener.carModelAndColorChosen(getArguments().getParcelable(MODEL), color);
			}

		});

		return rootView;
	}

	@Override
	public void onColorChanged(int color) {
		selectedColor = color;
	}

}
