/*
 * Lists the distinct model years of the given car models, and on a tap finds the car model
 * matching make, model, trim and that year and passes it to the host activity. newInstance turns
 * each non-null year into a string and stores the sorted set with make, model, trim and the models
 * in the arguments. onCreateView copies the year array into the years field, which onListItemClick
 * indexes by position. The host must implement CarFragmentCallback, and a letter column is drawn
 * on the right as in the trim list.
 */
package de.lanlerix.ui.car;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.andraskindler.quickscroll.QuickScroll;

import de.lanlerix.R;
import de.lanlerix.backend.dto.user.CarModel;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class CarYearFragment extends SherlockListFragment {

	private static final String MAKE = "make";
	private static final String MODEL = "model";
	private static final String TRIM = "trim";
	private static final String YEARS = "years";
	private static final String CAR_MODELS = "car_models";

	/**
	 * Years are sorted as strings, which for four-digit years matches numeric order, e.g. 2009,
	 * 2010, 2012; duplicates collapse and models with a null year add nothing.
	 */
	public static CarYearFragment newInstance(final String make, final String model,
			final String trim, final CarModel[] carModels) {
		CarYearFragment frag = new CarYearFragment();

		Bundle args = new Bundle();
		Set<String> yearList = new TreeSet<String>();
		for (CarModel carModel : carModels) {
			Integer year = carModel.getYear();
			if (year != null)
				yearList.add(String.valueOf(year));
		}
		args.putStringArray(YEARS, yearList.toArray(new String[yearList.size()]));
		args.putParcelableArray(CAR_MODELS, carModels);
		args.putString(MAKE, make);
		args.putString(MODEL, model);
		args.putString(TRIM, trim);
		frag.setArguments(args);
		return frag;
	}

	private CarFragmentCallback callback;
	/**
	 * Filled in onCreateView; list positions index into it.
	 */
	private String[] years;

	public CarYearFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement CarFragmentCallback.
		callback = (CarFragmentCallback) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.actionbar_car_year);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.car_year_fragment, container, false);

		// Stored in a field so a clicked position can be turned back into its year string.
		years = getArguments().getStringArray(YEARS);
		ListView list = (ListView) rootView.findViewById(android.R.id.list);
		CarAdapter adapter = new CarAdapter(getActivity(), years);
		list.setAdapter(adapter);
		QuickScroll fastTrack = (QuickScroll) rootView.findViewById(R.id.quickscroll);
		fastTrack.init(0, list, adapter, 0);
		fastTrack.setFixedSize(2);
		fastTrack.setPopupColor(QuickScroll.BLUE_LIGHT, QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1,
				Color.WHITE, 1);
		rootView.addView(createAlphabetTrack());

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = getArguments();
		String make = args.getString(MAKE);
		String model = args.getString(MODEL);
		String trim = args.getString(TRIM);
		// parseInt below cannot fail here, as every entry came from String.valueOf of an Integer.
		String year = years[position];

		// Linear scan where the first fitting model wins; later models that also fit are never
		// chosen.
		CarModel[] models = (CarModel[]) args.getParcelableArray(CAR_MODELS);
		for (CarModel carModel : models)
			if (carModel.fits(make, model, trim, Integer.parseInt(year))) {
				callback.carModelChosen(carModel);
				return;
			}
		// Reached only when no stored model fits; the message carries every search value and the
		// whole array for diagnosis.
		throw new IllegalStateException("no car model found make = '" + make + "' model = '" + model
				+ "' trim = '" + trim + "' year = '" + year + "' models = "
				+ Arrays.toString(models));
	}

	private ViewGroup createAlphabetTrack() {
		LinearLayout layout = new LinearLayout(getActivity());
		// Track width in dp is scaled by screen density into pixels.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (CarModelFragment.LETTER_TRACK_WIDTH * getResources()
				.getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		android.widget.LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.weight = 1;

		// small screens only show every second letter
		int iterate = 2;
		// Tall screens get all 26 letters with weight sum NUM_LETTERS; shorter ones get 13 letters
		// and half the weight sum.
		if (getResources().getDisplayMetrics().heightPixels >= CarModelFragment.TABLET_THRESHOLD_HEIGHT) {
			iterate = 1;
			layout.setWeightSum(CarModelFragment.NUM_LETTERS);
		} else {
			layout.setWeightSum(CarModelFragment.NUM_LETTERS / 2);
		}

		// Step 2 stops after 'y', since the next value passes 'z'.
		for (char i = 'a'; i <= 'z'; i += iterate) {
			TextView textview = new TextView(getActivity());
			textview.setLayoutParams(textparams);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setText(Character.toString(i));
			layout.addView(textview);
		}

		return layout;
	}

}
