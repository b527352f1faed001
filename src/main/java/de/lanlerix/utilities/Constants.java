/*
 * Shared keys for the token header, token preference and notifications, plus a radius.
 */
package de.lanlerix.utilities;

public interface Constants {

    String LANLERIX_HEADER = "Lanlerix-Token";

    String LANLERIX_TOKEN = "lanlerix_remember_me";

    String NOTIFICATION_ACTION = "LanlerixNotificationAction";

    int RADIUS = 1000;
}
