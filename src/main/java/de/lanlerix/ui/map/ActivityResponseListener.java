/*
 * Adapts a Volley response listener so that each response is passed on together with the activity
 * last set, cast unchecked to A.
 */
package de.lanlerix.ui.map;

import android.app.Activity;

import com.android.volley.Response;

public abstract class ActivityResponseListener<T, A extends Activity> implements Response.Listener<T> {

	private A activity;

	public void setActivity(Activity activity) {
		this.activity = (A) activity;
	}

	@Override
	public void onResponse(T response) {
		onResponse(response, activity);
	}

	public abstract void onResponse(T response, A activity);
}
