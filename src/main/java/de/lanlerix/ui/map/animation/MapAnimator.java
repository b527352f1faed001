/*
 * Runs camera moves and falling-marker animations one at a time from a shared static queue whose
 * head is the running animation. Adding an animation disables all gestures on its map, and the
 * animation starts at once only if the queue was empty. Each finish, successful or cancelled,
 * removes the head and starts the next animation. When the queue drains, scroll and zoom gestures
 * are turned back on.
 */
package de.lanlerix.ui.map.animation;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues map animations. Only one animation runs at a time. Disables gestures while animation is running.
 */
public class MapAnimator {
    private static final String TAG = "MapAnimator";

    /**
     * Static, so one queue is shared by every map and caller in the process.
     */
    private static Queue<MapAnimation> queue = new ConcurrentLinkedQueue<MapAnimation>();

    public static synchronized void animateCamera(GoogleMap map, CameraUpdate update) {
        animateCamera(map, update, null);
    }

    public static synchronized void animateCamera(GoogleMap map, CameraUpdate update, GoogleMap.CancelableCallback callback) {
        Log.d(TAG, "animateCamera with callback " + (callback != null) + " update " + update);
        animateAndAddToQueue(new CameraUpdateAnimation(map, update, callback));
    }

    public static synchronized void animateMarker(FallingDownMarkerAnimation a) {
        Log.d(TAG, "animateMarker " + a);
        animateAndAddToQueue(a);
    }

    private static void animateAndAddToQueue(MapAnimation a) {
        a.getMap().getUiSettings().setAllGesturesEnabled(false);
        if (queue.isEmpty()) {
            Log.d(TAG, "isEmpty animation " + a);
            queue.add(a);
            executeAnimation(a);
        } else {
            Log.d(TAG, "not empty animation " + a);
            queue.add(a);
        }
    }

    private static synchronized void executeAnimation(final MapAnimation animation) {
        animation.execute(new MapAnimationCallback() {
            @Override
            public void animationFinished(boolean successfullyFinished) {
                // Removes the animation that just ended. It stays at the head while it runs, so
                // isEmpty reports a busy queue to animateAndAddToQueue.
                queue.poll();
                if (!queue.isEmpty()) {
                    executeAnimation(queue.peek());
                } else {
                    // Only scroll and zoom are re-enabled, and only on the map of the last
                    // animation that ran.
                    UiSettings settings = animation.getMap().getUiSettings();
                    settings.setScrollGesturesEnabled(true);
                    settings.setZoomGesturesEnabled(true);
                }
            }
        });
    }


}
