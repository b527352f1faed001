/*
 * Holds whether each filter option is on, as a boolean array indexed like FilterOption.values()
 * and read from preferences, with each option's default as the fallback. An instance takes a
 * snapshot at construction and can be handed a new array later, while the static helpers read all
 * flags and write back only the entries that differ from what is stored.
 */
package de.lanlerix.ui.filter;

import android.content.Context;
import android.content.SharedPreferences;

import de.lanlerix.utilities.LanlerixPreferences;

public class FilterConfiguration {

    private boolean[] savedData;

    public FilterConfiguration(Context context) {
        savedData = getSelectedFlags(context);
    }

    public boolean isFilterOptionEnabled(FilterOption filterOption) {
        FilterOption[] values = FilterOption.values();
        // Matching is by position, so savedData[i] is the flag of the i-th constant, and options
        // beyond a short array fall back to their default.
        for (int i = 0; i < values.length && i < savedData.length; i++) {
            if(filterOption == values[i]) {
                return savedData[i];
            }
        }
        return filterOption.isSelectedByDefault();
    }

    public void filterHasBeenChanged(boolean[] changedData) {
        // The passed array itself is kept, so later writes to it change this configuration.
        savedData = changedData;
    }

    public static boolean[] getSelectedFlags(Context context) {
        boolean[] returnFlags = new boolean[FilterOption.values().length];
        FilterOption[] options = FilterOption.values();
        LanlerixPreferences settings = LanlerixPreferences.getInstance(context);
        FilterOption option;
        for (int pos = 0; pos < options.length; pos++) {
            option = options[pos];
            returnFlags[pos] = settings.getBoolean(option.getPreferenceKey(),
                    option.isSelectedByDefault());
        }
        return returnFlags;
    }

    public static boolean hasSomethingBeenSaved(Context context, boolean[] selectedItems) {
        boolean saved = false;
        boolean[] previousSelection = getSelectedFlags(context);
        FilterOption options[] = FilterOption.values();

        // Each differing entry is written and committed on its own, and selectedItems needs an
        // entry for every option.
        for (int pos = 0; pos < previousSelection.length; pos++) {
            if (previousSelection[pos] != selectedItems[pos]) {
                saved = true;
                LanlerixPreferences settings = LanlerixPreferences.getInstance(context);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putBoolean(options[pos].getPreferenceKey(), selectedItems[pos]);
                settings.commit(prefEditor);
            }
        }
        return saved;
    }
}
