/*
 * Base event that carries a type string and a Bundle payload. Every typed getter and setter goes
 * through getBundle, so the first read or write creates the bundle if no constructor supplied one.
 * Subclasses add only type constants or their own constructors.
 */
package de.lanlerix.event;

import android.os.Bundle;
import android.os.Parcelable;

public class AbstractLanlerixEvent {

    private final String eventType;
    /**
     * Not final because it stays null until getBundle creates it or the two-argument constructor
     * sets it.
     */
    private Bundle bundle;

    public AbstractLanlerixEvent(String eventType) {
        this.eventType = eventType;
    }

    public AbstractLanlerixEvent(Bundle bundle, String eventType) {
        this(eventType);

        // The given bundle is stored as is, not copied, so later writes through this event land in
        // the caller's bundle.
        this.bundle = bundle;
    }

    public String getEventType() {
        return eventType;
    }

    public Bundle getBundle() {
        // Creating the bundle on first access means getters on an empty event return Bundle
        // defaults: for example, getInt gives 0, getString gives null and getBoolean gives false.
        if(bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

    public int getInt(String key) {
        return getBundle().getInt(key);
    }

    public String getString(String key) {
        return getBundle().getString(key);
    }

    public void putInt(String key, int value) {
        getBundle().putInt(key, value);
    }

    public void putString(String key, String value) {
        getBundle().putString(key, value);
    }

    public boolean getBoolean(String key) {
        return getBundle().getBoolean(key);
    }

    public void putBoolean(String key, boolean value) {
        getBundle().putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        getBundle().putLong(key, value);
    }

    public long getLong(String key) {
        return getBundle().getLong(key);
    }

    public <T> T getParcelable(String key, Class<T> clazz) {
        return (T)getBundle().getParcelable(key);
    }

    public void putParcelable(String key, Parcelable parcelable) {
        getBundle().putParcelable(key, parcelable);
    }

    @Override
    public String toString() {
        // Reads the field directly rather than calling getBundle, so printing an untouched event
        // shows bundle=null and does not allocate one.
        return "AbstractLanlerixEvent{" +
                "bundle=" + bundle +
                ", eventType='" + eventType + '\'' +
                '}';
    }
}
