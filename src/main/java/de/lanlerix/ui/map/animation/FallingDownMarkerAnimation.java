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
    private final LatLng startLatLng;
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
        // The start point is the target's screen position with y set to 0, so the marker falls
        // straight down from the top edge of the current view.
        Projection proj = map.getProjection();
        target = marker.getPosition();
        Point startPoint = proj.toScreenLocation(target);
        startPoint.y = 0;
        startLatLng = proj.fromScreenLocation(startPoint);
        marker.setPosition(startLatLng);
        // Hidden until startAnimation, so the marker does not flash at the top before the fall
        // begins.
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
        marker.setVisible(true);
        start = SystemClock.uptimeMillis();
        handler.post(this);
        return marker;
    }


    /**
     * Only the AnimationFinishedCallback is notified here. The animationCallback is not called.
     */
    public void stopAnimation() {
        handler.removeCallbacks(this);
        if (callback != null) {
            callback.finished();
        }
    }

    public void run() {
        // Calculate progress using interpolator
        long elapsed = SystemClock.uptimeMillis() - start;
        // elapsed/duration runs from 0 toward 1 over the duration, 2000 ms by default. The bounce
        // interpolator maps it to the fall progress.
        float t = interpolator.getInterpolation((float) elapsed / duration);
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
            }

        }
    }
}
