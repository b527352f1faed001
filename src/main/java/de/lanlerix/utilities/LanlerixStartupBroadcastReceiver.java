/*
 * Declares an empty class with no fields or methods.
 */
package de.lanlerix.utilities;

public class LanlerixStartupBroadcastReceiver {

}
