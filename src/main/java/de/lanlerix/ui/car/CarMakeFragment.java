/*
 * Shows the car makes passed in its arguments as a list with a QuickScroll letter popup and a
 * vertical letter strip along the right edge. A tapped make goes to the host through
 * CarFragmentCallback.makeChosen. The makes are read from the arguments in onCreateView and kept
 * in a field so onListItemClick can map a position back to its name. The strip's width, height
 * threshold and letter count come from CarModelFragment's package constants.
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

public class CarMakeFragment extends SherlockListFragment {

	/**
	 * Bundle key shared by newInstance and onCreateView.
	 */
	private static final String MAKES = "makes";

	private CarFragmentCallback callback;
	private String[] makes;

	/**
	 * Passing the array through arguments lets the system recreate the fragment with the same
	 * list.
	 */
	public static CarMakeFragment newInstance(final String[] makes) {
		final CarMakeFragment frag = new CarMakeFragment();
		final Bundle args = new Bundle();
		args.putStringArray(MAKES, makes);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host must implement CarFragmentCallback, or this cast throws ClassCastException.
		callback = (CarFragmentCallback) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// Runs on each start, so the title is set again whenever this step becomes visible.
		actionBar.setTitle(R.string.actionbar_car_make);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final ViewGroup root = ViewGroup.class.cast(inflater.inflate(R.layout.car_make_fragment, container, false));

		this.makes = getArguments().getStringArray(MAKES);

		final ListView list = ListView.class.cast(root.findViewById(android.R.id.list));

		final CarAdapter adapter = new CarAdapter(getActivity(), makes);
		list.setAdapter(adapter);

		final QuickScroll fastTrack = QuickScroll.class.cast(root.findViewById(R.id.quickscroll));
		// CarAdapter is also the Scrollable source, so the popup shows the first letter of the
		// entry at the scrolled position.
		fastTrack.init(0, list, adapter, 0);
		fastTrack.setFixedSize(2);
		fastTrack.setPopupColor(QuickScroll.BLUE_LIGHT, QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1, Color.WHITE, 1);

		// The letter strip is built in code and appended after the inflated views.
		root.addView(createAlphabetTrack());
		return root;
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// position indexes makes directly because the adapter shows the array in order.
		callback.makeChosen(makes[position]);
	}

	/*
	 * Creates the vertical letter track with the individual TextViews.
	 */
	private ViewGroup createAlphabetTrack() {
		final LinearLayout layout = new LinearLayout(getActivity());
		// Width is LETTER_TRACK_WIDTH dp turned into pixels; e.g. 30 at density 2.0 gives 60 px.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (CarModelFragment.LETTER_TRACK_WIDTH * getResources().getDisplayMetrics().density),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams textparams;
		textparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each letter has weight 1, so with the weight sum equal to the letter count they share
		// the strip height evenly.
		textparams.weight = 1;

		int iterate;
		// Screens at least TABLET_THRESHOLD_HEIGHT pixels tall get all 26 letters; shorter ones
		// get a, c, e ... y, 13 letters, matching the weight sum of 26 / 2.
		if (getResources().getDisplayMetrics().heightPixels >= CarModelFragment.TABLET_THRESHOLD_HEIGHT) {
			iterate = 1;
			layout.setWeightSum(CarModelFragment.NUM_LETTERS);
		} else {
			iterate = 2;
			layout.setWeightSum(CarModelFragment.NUM_LETTERS / 2);
		}

		// With a step of 2 the loop ends after 'y', since 'y' + 2 is past 'z'; the letters are
		// only text, with no touch handling attached here.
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
