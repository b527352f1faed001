package de.lanlerix.ui.map.animation;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Class representing a marker animation where the marker is falling from the top of the screen down. Animation steps
 * are posted to a handler every 32ms.
 */
public class FallingDownMarkerAnimation extends Thread implements MapAnimation {
    private static final String TAG = "FallingDownMarkerAnimation";
    private long duration = 2000;
    private Marker marker;
    private long start = SystemClock.uptimeMillis();
    private final Interpolator interpolator = new BounceInterpolator();
    /**
     * A Handler created without a looper binds to the constructing thread. Every frame posted
     * through it runs on that thread.
     */
    private final Handler handler = new Handler();
    private LatLng startLatLng;
    private final LatLng target;
    private AnimationFinishedCallback callback;
    private MapAnimationCallback animationCallback;
    private GoogleMap map;

    public interface AnimationFinishedCallback {
        void finished();
    }

    public FallingDownMarkerAnimation(Marker marker, GoogleMap map, AnimationFinishedCallback callback) {
        this(marker, map, 2000, callback);
    }

    private FallingDownMarkerAnimation(Marker marker, GoogleMap map, long durationInMs, AnimationFinishedCallback callback) {
        this.duration = durationInMs;
        this.callback = callback;
        target = marker.getPosition();
        // Hidden until startAnimation, so the marker does not flash before the fall begins.
        marker.setVisible(false);
        this.marker = marker;
        this.map = map;
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void execute(MapAnimationCallback animationCallback) {
        this.animationCallback = animationCallback;
        startAnimation();
    }

    public Marker startAnimation() {
        Log.d(TAG, "starting FallingDownMarkerAnimation");
        // The start point is the target's screen position with y set to 0, taken when the fall
        // begins, so the marker falls straight down from the top edge of the view shown then,
        // after any camera animation queued ahead of this one.
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(target);
        startPoint.y = 0;
        startLatLng = proj.fromScreenLocation(startPoint);
        marker.setPosition(startLatLng);
        marker.setVisible(true);
        start = SystemClock.uptimeMillis();
        handler.post(this);
        return marker;
    }


    /**
     * Both callbacks are notified; the animationCallback, as not successfully finished, only once
     * and only if the animation has been executed and not finished yet, so the MapAnimator queue
     * moves on exactly once.
     */
    public void stopAnimation() {
        handler.removeCallbacks(this);
        if (callback != null) {
            callback.finished();
        }
        if (animationCallback != null) {
            animationCallback.animationFinished(false);
            animationCallback = null;
        }
    }

    public void run() {
        // Calculate progress using interpolator
        long elapsed = SystemClock.uptimeMillis() - start;
        // elapsed/duration runs from 0 toward 1 over the duration, 2000 ms by default. The bounce
        // interpolator maps it to the fall progress; from the duration on, the fall is complete.
        float t = elapsed < duration ? interpolator.getInterpolation((float) elapsed / duration) : 1f;
        // Linear blend between start and target. For example, t = 0.5 puts the marker halfway
        // down.
        double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
        double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
        marker.setPosition(new LatLng(lat, lng));

        // Frames continue until the interpolated value reaches 1, which happens once elapsed
        // reaches duration.
        if (t < 1.0) {
            // One frame about every 32 ms, roughly 30 frames per second.
            handler.postDelayed(this, 32);
        } else {

            if (callback != null) {
                callback.finished();
            }
            if (animationCallback != null) {
                animationCallback.animationFinished(true);
                animationCallback = null;
            }

        }
    }
}
