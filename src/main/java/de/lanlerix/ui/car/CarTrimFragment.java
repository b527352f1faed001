/*
 * Shows the distinct trims of an already chosen make and model as a scrollable list and reports
 * the tapped trim to the hosting activity. newInstance reduces the car models to a sorted,
 * duplicate-free trim array and packs it with make, model and the models themselves into the
 * fragment arguments. onCreateView reads that array into the trims field, and onListItemClick
 * indexes it by list position, so list order and field order must stay identical. The host
 * activity must implement CarFragmentCallback, and a column of letters is added along the right
 * edge of the list.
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

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class CarTrimFragment extends SherlockListFragment {

	private static final String MAKE = "make";
	private static final String MODEL = "model";
	private static final String TRIMS = "trims";
	private static final String CAR_MODELS = "car_models";

	/**
	 * Null or empty trims become fallbackString, so trims "GT", "", "Base" with fallback "Other"
	 * give ["Other", "Base", "GT"]; the carModels array is stored unfiltered for the callback.
	 */
	public static CarTrimFragment newInstance(final String make, final String model,
			final CarModel[] carModels, final String fallbackString) {
		CarTrimFragment frag = new CarTrimFragment();

		Bundle args = new Bundle();
		// the fallback entry for models without a trim is always sorted first
		Set<String> trimList = new TreeSet<String>(new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				// The equality check must come first so the TreeSet treats repeated strings,
				// including repeated fallbacks, as duplicates; other strings use case-sensitive
				// String order, so "Z" sorts before "a".
				if (lhs.equals(rhs))
					return 0;
				else if (fallbackString.equals(lhs))
					return -1;
				else if (fallbackString.equals(rhs))
					return 1;
				else
					return lhs.compareTo(rhs);
			}

		});
		// carModels must not be null; an empty array yields an empty list.
		for (CarModel carModel : carModels) {
			String trim = carModel.getTrim();
			if ((trim == null) || (trim.length() == 0))
				trim = fallbackString;
			trimList.add(trim);
		}
		// toArray keeps the TreeSet order, which fixes the positions onListItemClick relies on.
		args.putStringArray(TRIMS, trimList.toArray(new String[trimList.size()]));
		args.putParcelableArray(CAR_MODELS, carModels);
		args.putString(MAKE, make);
		args.putString(MODEL, model);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * callback is set in onAttach and trims in onCreateView, so both exist before any list click.
	 */
	private CarFragmentCallback callback;
	private String[] trims;

	public CarTrimFragment() {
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
		getSherlockActivity().getSupportActionBar().setTitle(R.string.actionbar_car_trim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.car_trim_fragment, container, false);

		// Kept in a field because onListItemClick maps the clicked position straight into this
		// array.
		trims = getArguments().getStringArray(TRIMS);
		ListView list = (ListView) rootView.findViewById(android.R.id.list);
		CarAdapter adapter = new CarAdapter(getActivity(), trims);
		list.setAdapter(adapter);
		QuickScroll fastTrack = (QuickScroll) rootView.findViewById(R.id.quickscroll);
		fastTrack.init(0, list, adapter, 0);
		fastTrack.setFixedSize(2);
		fastTrack.setPopupColor(QuickScroll.BLUE_LIGHT, QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1,
				Color.WHITE, 1);
		// The track uses RelativeLayout parameters, so it is only aligned right when the inflated
		// root is a RelativeLayout.
		rootView.addView(createAlphabetTrack());

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = getArguments();
		// The whole car model array is forwarded, not only the models with the chosen trim.
		callback.trimChosen(args.getString(MAKE), args.getString(MODEL), trims[position],
				(CarModel[]) args.getParcelableArray(CAR_MODELS));
	}

	private ViewGroup createAlphabetTrack() {
		LinearLayout layout = new LinearLayout(getActivity());
		// Converts the track width from dp to pixels, e.g. a width of 20 at density 1.5 gives 30
		// px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (CarModelFragment.LETTER_TRACK_WIDTH * getResources()
				.getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		android.widget.LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every letter gets weight 1, so the letters split the track height evenly against the
		// weight sum.
		textparams.weight = 1;

		// small screens only show every second letter
		int iterate = 2;
		// Tall screens show all 26 letters; otherwise the step of 2 shows a, c, ... y, which is 13
		// letters, matched by halving the weight sum.
		if (getResources().getDisplayMetrics().heightPixels >= CarModelFragment.TABLET_THRESHOLD_HEIGHT) {
			iterate = 1;
			layout.setWeightSum(CarModelFragment.NUM_LETTERS);
		} else {
			layout.setWeightSum(CarModelFragment.NUM_LETTERS / 2);
		}

		// With a step of 2 the last letter is 'y', and the next value '{' ends the loop.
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
