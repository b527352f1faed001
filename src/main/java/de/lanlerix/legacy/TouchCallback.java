package de.lanlerix.legacy;

/**
 * Interface for callback for user interaction with map view.
 * 
 */
public interface TouchCallback {

	/**
	 * The method is called by TouchableWrapper if the user moves the map.
	 */
	public void onUpdateMapAfterUserInterection();
}
