/*
 * Adapts a string array to a list of single text rows and gives QuickScroll the first letter of
 * each entry as its popup indicator. Rows are plain TextViews built on demand, and item ids are
 * simply positions.
 */
package de.lanlerix.ui.car;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;

public class CarAdapter extends BaseAdapter implements Scrollable {
	private final Context mContext;
	/**
	 * Each entry must be non-empty because the indicator reads its first character.
	 */
	private final String[] mData;

	public CarAdapter(final Context context, final String[] data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(final int position) {
		return mData[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A new view is built on every call; convertView is not reused.
		final TextView txtView = new TextView(mContext);
		txtView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		txtView.setPadding(24, 20, 0, 20);
		// The entry is embedded in HTML, so markup characters in it are parsed by Html.fromHtml
		// rather than shown literally.
		String htmltext = "<big>" + mData[position] + "</big>";
		txtView.setText(Html.fromHtml(htmltext));
		return txtView;
	}

	@Override
	public String getIndicatorForPosition(final int childposition, final int groupposition) {
		return Character.toString(mData[childposition].charAt(0));
	}


	@Override
	public int getScrollPosition(final int childposition, final int groupposition) {
		// The list has no groups, so the scroll position is the list position and groupposition is
		// ignored.
		return childposition;
	}

}
