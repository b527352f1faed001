/*
 * Value object for a registered device with getters only. equals and hashCode use id and os, nulls
 * included, so two devices are equal exactly when both fields match.
 */
package de.lanlerix.backend.dto.user;

/**
 * A device registered for the user; os is for example "Android".
 */
public class Device {

    private String id;
    private String os;

    public Device() {
    }

    public String getId() {
        return this.id;
    }

    public String getOs() {
        return this.os;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check rather than instanceof, so an instance of a subclass never equals a
        // Device.
        if (o == null || Device.class != o.getClass()) return false;

        Device that = (Device) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return os != null ? os.equals(that.os) : that.os == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (os != null ? os.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Device{" + "id='" + id + '\'' + ", os='" + os + '\'' + '}';
    }
}
