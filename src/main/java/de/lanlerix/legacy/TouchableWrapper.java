package de.lanlerix.legacy;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Class to check if user moves the map.
 * 
 * @see TouchCallback
 * 
 */
public class TouchableWrapper extends FrameLayout {

	// Minimum touch duration in ms for a move to count as scrolling
	private static final long SCROLL_TIME = 20;

	// Last touched time, last screen position and scroll distance threshold
	private long lastTouched = 0;
	private float lastX = 0;
	private float lastY = 0;
	private double scrollThreshold = 20;

	private TouchCallback updateMapAfterUserInterection;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public TouchableWrapper(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public TouchableWrapper(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
	}

	/**
	 * Only observes touches. Every event still reaches super, so the map keeps handling gestures.
	 * getAction is not masked, so secondary-pointer events match no case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i("touch event down", ev.getX() + " " + ev.getY() + " "
					+ lastX + " " + lastY);
			// Write down last touched time and X and Y position
			lastTouched = SystemClock.uptimeMillis();
			// Start point for the distance measured when the finger lifts.
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			long now = SystemClock.uptimeMillis();
			// Example: moving from (0,0) to (12,16) gives 20, which does not exceed the threshold,
			// so no callback fires.
			double distance = distance(ev.getX(), ev.getY(), lastX, lastY);
			Log.i("touch event up", ev.getX() + " " + ev.getY() + " " + lastX
					+ " " + lastY + " " + distance);
			// If both touch duration and screen shift exceed their
			// thresholds, notify the callback
			if (now - lastTouched > SCROLL_TIME
					&& distance > scrollThreshold
					&& updateMapAfterUserInterection != null)
				updateMapAfterUserInterection.onUpdateMapAfterUserInterection();

			break;
		}
		// call original method for proper map handling
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Method to calculate distance between two points
	 */
	private double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Passing null disables the callback; the null check in dispatchTouchEvent allows it.
	 */
	public void setUpdateMapAfterUserInterection(
			TouchCallback updateMapAfterUserInterection) {
		this.updateMapAfterUserInterection = updateMapAfterUserInterection;
	}

}
