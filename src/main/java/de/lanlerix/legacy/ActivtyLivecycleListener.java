/*
 * Attach and detach notifications for objects tied to an activity.
 */
package de.lanlerix.legacy;

public interface ActivtyLivecycleListener {

	void activityIsAttached();

	void activityIsDetached();
}
