package de.lanlerix.ui.map.animation;

/**
 * Callback to get notified when a map animation is finished.
 */
public interface MapAnimationCallback {
    /**
     * @param successfullyFinished      not cancelled
     */
    void animationFinished(boolean successfullyFinished);
}
