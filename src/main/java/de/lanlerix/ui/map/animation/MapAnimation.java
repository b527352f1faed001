/*
 * One queued map step that must report its end through the callback.
 */
package de.lanlerix.ui.map.animation;

import com.google.android.gms.maps.GoogleMap;

public interface MapAnimation {
    void execute(MapAnimationCallback animationCallback);

    GoogleMap getMap();
}
