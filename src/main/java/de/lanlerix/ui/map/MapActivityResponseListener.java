/*
 * Binds ActivityResponseListener's activity type parameter to MapActivity2.
 */
package de.lanlerix.ui.map;

public abstract class MapActivityResponseListener<T> extends ActivityResponseListener<T, MapActivity2> {
}
