/*
 * Supplies the navigation drawer rows by pairing titles[i] with icons[i], inflating a row only
 * when no recycled one is passed in. The length of the titles array sets the row count, so the
 * icons array must be at least as long, or getView throws ArrayIndexOutOfBoundsException.
 */
package de.lanlerix.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanlerix.R;

/**
 * Rows of the navigation drawer: the icon and the title at the same index.
 */
public class MenuListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] titles;
    private final int[] icons;

    public MenuListAdapter(Context context, String[] titles, int[] icons) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the title string itself, and getItemId below returns the position as the id.
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.menu_list_row, parent, false);
        }
        ((TextView) row.findViewById(R.id.menu_row_title)).setText(titles[position]);
        ((ImageView) row.findViewById(R.id.menu_row_icon)).setImageResource(icons[position]);
        return row;
    }
}
