/*
 * Lists the models of one make, built the same way as CarMakeFragment: list, QuickScroll popup and
 * a right-side letter strip. The make stays in the arguments and is sent back with the tapped
 * model through modelChosen. This class also defines the strip constants that both list fragments
 * use.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.andraskindler.quickscroll.QuickScroll;

import de.lanlerix.R;

public class CarModelFragment extends SherlockListFragment {

	private static final String MODELS = "models";
	/**
	 * The make is stored only so it can be passed back on a click.
	 */
	private static final String MAKE = "make";


	private CarFragmentCallback callback;
	private String[] models;

	public static CarModelFragment newInstance(final String make, final String[] models) {
		final CarModelFragment frag = new CarModelFragment();
		final Bundle args = new Bundle();
		args.putStringArray(MODELS, models);
		args.putString(MAKE, make);
		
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
		actionBar.setTitle(R.string.actionbar_car_model);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final ViewGroup root = ViewGroup.class.cast(inflater.inflate(R.layout.car_model_fragment, container, false));
		// Kept in a field so a click position can be turned back into a model name.
		this.models = getArguments().getStringArray(MODELS);

		final ListView list = ListView.class.cast(root.findViewById(android.R.id.list));

		final CarAdapter adapter = new CarAdapter(getActivity(), models);
		list.setAdapter(adapter);

		final QuickScroll fastTrack = QuickScroll.class.cast(root.findViewById(R.id.quickscroll));
		// The adapter doubles as QuickScroll's Scrollable, supplying each entry's first letter for
		// the popup.
		fastTrack.init(0, list, adapter, 0);
		fastTrack.setFixedSize(2);
		fastTrack.setPopupColor(QuickScroll.BLUE_LIGHT, QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1, Color.WHITE, 1);

		root.addView(createAlphabetTrack());

		return root;
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The make is read from the arguments at click time rather than held in a field.
		callback.modelChosen(getArguments().getString(MAKE), models[position]);

	}

	/**
	 * Strip width in dp, multiplied by the screen density in createAlphabetTrack; CarMakeFragment
	 * uses it too.
	 */
	static final int LETTER_TRACK_WIDTH = 30;
	/**
	 * Raw pixels, not dp, compared with heightPixels to choose between 26 and 13 letters.
	 */
	static final int TABLET_THRESHOLD_HEIGHT = 1024;
	/**
	 * Letters a to z; integer division halves it to 13 for the short-screen strip.
	 */
	static final int NUM_LETTERS = 26;

	/*
	 * Creates the vertical letter track with the individual TextViews. 
	 */
	private ViewGroup createAlphabetTrack() {
		final LinearLayout layout = new LinearLayout(getActivity());
		// The strip is aligned to the parent's right edge and spans its full height.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (LETTER_TRACK_WIDTH * getResources().getDisplayMetrics().density),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams textparams;
		textparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.weight = 1;

		int iterate;

		// E.g. a screen 800 pixels tall is below 1024, so it steps by 2 and shows 13 letters with
		// weight sum 13.
		if (getResources().getDisplayMetrics().heightPixels >= TABLET_THRESHOLD_HEIGHT) {
			iterate = 1;
			layout.setWeightSum(NUM_LETTERS);
		} else {
			iterate = 2;
			layout.setWeightSum(NUM_LETTERS / 2);
		}
		// Each TextView shares one weight-1 params object, so every letter gets an equal slice of
		// the strip.
		for (char character = 'a'; character <= 'z'; character += iterate) {

			final TextView textview = new TextView(getActivity());
			textview.setLayoutParams(textparams);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setText(Character.toString(character));
			layout.addView(textview);
		}

		return layout;

	}

}
