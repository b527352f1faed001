/*
 * Wraps one GoogleMap camera move as a MapAnimation so MapAnimator can queue it behind other
 * animations. On finish or cancel it first tells the animator's callback, which may already start
 * the next queued animation, and only then calls the optional caller callback.
 */
package de.lanlerix.ui.map.animation;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;

/**
 * Camera animation.
 */
public class CameraUpdateAnimation implements MapAnimation {
    private GoogleMap map;
    private CameraUpdate cameraUpdate;
    private GoogleMap.CancelableCallback callback;

    public CameraUpdateAnimation(GoogleMap map, CameraUpdate cameraUpdate, GoogleMap.CancelableCallback callback) {
        this.cameraUpdate = cameraUpdate;
        this.callback = callback;
        this.map = map;
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void execute(final MapAnimationCallback animationCallback) {

        // Finishing reports true and cancelling reports false, and both free the queue for the
        // next animation.
        map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                animationCallback.animationFinished(true);
                // The caller callback is null when the two-argument MapAnimator.animateCamera was
                // used.
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onCancel() {
                animationCallback.animationFinished(false);
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
