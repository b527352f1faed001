// Stands in for QuickScroll's Scrollable (com.andraskindler.quickscroll): what a list adapter tells the fast-scroll view.
package com.andraskindler.quickscroll;

public interface Scrollable {

    /**
     * The text the popup shows while the user scrolls to this entry.
     */
    String getIndicatorForPosition(int childposition, int groupposition);

    /**
     * The list position to scroll to for this entry.
     */
    int getScrollPosition(int childposition, int groupposition);
}
