/*
 * Location quality levels used to query a provider and reported in its events.
 */
package de.lanlerix.location.position;

public enum LocationAccuracy {
	NO_LOCATION, LOW, FINE
}
