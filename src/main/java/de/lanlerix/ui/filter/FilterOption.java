/*
 * Lists the filter options. The order of the constants fixes each option's position in every flag
 * array and dialog row, while stored values are looked up by preference key. All five start
 * selected.
 */
package de.lanlerix.ui.filter;

import de.lanlerix.R;

/**
 * Filter options, each with its preference key, label and default selection.
 */
public enum FilterOption {
    COMMUNITY("filter_community", R.string.filter_option_community, true),
    GARAGE("filter_garage", R.string.filter_option_garage, true),
    EMOBIL("filter_emobil", R.string.filter_option_emobil, true),
    OTHER("filter_other", R.string.filter_option_other, true),
    EPHEMERAL("filter_ephemeral", R.string.filter_option_ephemeral, true);

    /**
     * Key under which the option's boolean is stored in preferences.
     */
    private final String preferenceKey;

    /**
     * String resource id of the label shown in the dialog.
     */
    private final int messageKey;

    private final boolean selectedByDefault;

    private FilterOption(String preferenceKey, int messageKey, boolean selectedByDefault) {
        this.preferenceKey = preferenceKey;
        this.messageKey = messageKey;
        this.selectedByDefault = selectedByDefault;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public int getMessageKey() {
        return messageKey;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }
}
