/*
 * Backs an ExpandableListView with two levels of text: a list of header texts and a map from each
 * header text to the texts shown beneath it. Children are found through the header string, so the
 * map key must equal the header at that position. Positions serve as ids, rows are reused when the
 * list hands back a recycled view, and no child row can be selected.
 */
package de.lanlerix.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.lanlerix.R;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the header texts; the children of a group are the texts listed under its header.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<String> listDataHeader;
    /**
     * Every header must be a key here; for a header without one, getChildren yields null and
     * getChildrenCount throws a NullPointerException. Two equal headers share one child list.
     */
    private final HashMap<String, List<String>> listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listDataChild) {
        this.inflater = LayoutInflater.from(context);
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list does not rely on an
        // id still naming the same row after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflated with attachToRoot false because the list adds the row itself; a recycled
            // convertView skips inflation and only has its text replaced.
            row = inflater.inflate(R.layout.expandable_list_group, parent, false);
        }
        ((TextView) row.findViewById(R.id.expandable_list_group_text)).setText((String) getGroup(groupPosition));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.expandable_list_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.expandable_list_item_text)).setText((String) getChild(groupPosition, childPosition));
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps child rows from being selected.
        return false;
    }

    private List<String> getChildren(int groupPosition) {
        // Example: with headers ["A", "B"], group position 1 gives the key "B" and so the list
        // stored under "B".
        return listDataChild.get(listDataHeader.get(groupPosition));
    }
}
