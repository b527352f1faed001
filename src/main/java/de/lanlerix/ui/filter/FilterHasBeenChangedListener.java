package de.lanlerix.ui.filter;

/**
 * Used to react if filter have been changed.
 */
public interface FilterHasBeenChangedListener {

    /**
     * selectedFlags holds one entry per FilterOption, in values() order.
     */
    void onFilterConfigurationChanged(boolean[] selectedFlags);

}
