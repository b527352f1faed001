/*
 * Shows a multi-choice dialog of all filter options, checked from the stored preferences. Ticking
 * a box only changes the in-memory selectedItems array. The OK button writes the differences to
 * preferences and posts a change event only if something differed, while Cancel leaves preferences
 * untouched.
 */
package de.lanlerix.ui.filter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEventPoster2;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Dialog letting the user choose which filter options are enabled.
 */
public class FilterDialog extends SherlockDialogFragment {

    /**
     * Serves as the dialog's checked state and is written by the click listener, indexed like
     * FilterOption.values().
     */
    private boolean[] selectedItems;

    public static FilterDialog newInstance() {
        FilterDialog frag = new FilterDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        DialogInterface.OnMultiChoiceClickListener onSelectListener = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The row position equals the option's index because getLabels lists the labels in
                // the same order.
                selectedItems[which] = isChecked;
            }
        };

        // This is loaded before the builder runs so the dialog opens with the stored state, and it
        // is reloaded on every creation so ticks from a cancelled dialog are gone.
        selectedItems = FilterConfiguration.getSelectedFlags(getActivity());
        return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon)
                .setTitle(R.string.actionbar_filter).setPositiveButton(
                        R.string.filter_button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // For example, if all options are stored as true and garage is
                                // unticked, this writes filter_garage=false, returns true and
                                // posts the same array.
                                if(FilterConfiguration.hasSomethingBeenSaved(getActivity(),
                                        selectedItems)) {
                                    LanlerixEventPoster2
                                            .postFilterHasBeenChangedEvent(selectedItems);
                                }
                            }
                        }).setNegativeButton(R.string.filter_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMultiChoiceItems(getLabels(getActivity()), selectedItems,
                        onSelectListener).create();
    }

    /**
     * Labels come out in enum order, each resolved from its option's string resource.
     */
    public static String[] getLabels(Context context) {
        List<String> returnValue = new ArrayList<String>();
        for (FilterOption filterOption : FilterOption.values()) {
            returnValue.add(context.getString(filterOption.getMessageKey()));
        }
        return returnValue.toArray(new String[returnValue.size()]);
    }

}
