/*
 * Spinner adapter that shows each color label beside a swatch colored from car_colors_values at
 * the same index. The same row layout serves the closed spinner and its drop-down.
 */
package de.lanlerix.ui.car;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lanlerix.R;

public class CarColorSpinnerAdapter extends ArrayAdapter<String> {
	private String colorValues[];
	private LayoutInflater inflater;

	public CarColorSpinnerAdapter(Context context, int textViewResourceId, String[] objects, LayoutInflater inflater) {
		super(context, textViewResourceId, objects);
		this.inflater = inflater;
		// Matched to the labels by index; each value must be a string Color.parseColor accepts.
		colorValues = context.getResources().getStringArray(R.array.car_colors_values);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call.
		View row = inflater.inflate(R.layout.car_color_spinner_row, parent, false);
		TextView label = (TextView) row.findViewById(R.id.spinnerText);
		label.setText(getItem(position));
		TextView sub = (TextView) row.findViewById(R.id.spinnerColor);
		// Positions past the end of the value array get a transparent swatch; e.g. with 10 values,
		// position 10 gives 11 > 10.
		if ((position + 1) > colorValues.length) {
			sub.setBackgroundColor(Color.TRANSPARENT);
		} else {
			sub.setBackgroundColor(Color.parseColor(colorValues[position]));
		}

		return row;
	}
}
