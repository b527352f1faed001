package de.lanlerix.utilities;

/**
 * The CAT_ constants are the categories for trackEvent's first argument.
 */
public interface EventTracker {

    String CAT_UI_USER = "ui_user";

    String CAT_FLOW = "flow";

    String CAT_SYSTEM = "system";

    void trackEvent(String category, String action, String label);
}
