/*
 * Callback with a single no-argument method, afterAction.
 */
package de.lanlerix.utilities;

public interface PostAction {

	public void afterAction();

}
