package de.lanlerix.legacy;

import com.android.volley.Response;

/**
 * Base class for an Response Listener. The UI stuff should be handled differently when the
 * activity is detached or destroyed.
 * 
 */
abstract public class AbstractResponseListener<T> implements Response.Listener<T>, ActivtyLivecycleListener {

	/**
	 * Starts false, so a response that arrives before activityIsAttached() is first called goes to
	 * onResponseDetached.
	 */
	private boolean activityIsAttached;

	@Override
	public void activityIsAttached() {
		activityIsAttached = true;
	}

	@Override
	public void activityIsDetached() {
		activityIsAttached = false;
	}

	@Override
	public void onResponse(T response) {

		// The flag is read when the response arrives, not when the request was sent.
		if (activityIsAttached) {
			onResponseAttached(response);
		} else {
			onResponseDetached(response);
		}

	}

	/**
	 * Will be called if the listened response occurs when the activity is
	 * attached.
	 * 
	 * @param response
	 *            - the response of the volley request.
	 */
	public abstract void onResponseAttached(T response);

	/**
	 * Will be called if the listened response occurs when the activity is
	 * detached.
	 * 
	 * @param response
	 *            - the response of the volley request.
	 */
	public abstract void onResponseDetached(T response);
}
