/*
 * Holds a live capacity snapshot of total places, free places and a status text, and turns the
 * status into a string resource id for display. There are no setters. The parcel constructor fills
 * the fields in the order writeToParcel writes them: capacity, free, status.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import de.lanlerix.R;

import java.io.Serializable;

/**
 * Capacity object for live capacity.
 */
public class CapacityLive implements Serializable, Parcelable {

    private static final long serialVersionUID = -1353882253978961114L;

    private int capacity;

    private int free;

    private String status;

    public static final Creator<CapacityLive> CREATOR = new Creator<CapacityLive>() {
        public CapacityLive createFromParcel(Parcel in) {
            return new CapacityLive(in);
        }

        public CapacityLive[] newArray(int size) {
            return new CapacityLive[size];
        }
    };

    public CapacityLive() {

    }

    /**
     * Reads in the same order writeToParcel writes, so the two methods must change together.
     */
    public CapacityLive(Parcel in) {
        this.capacity = in.readInt();
        this.free = in.readInt();
        this.status = in.readString();
    }

    /**
     * Matching is case-insensitive, so free, Busy or CLOSED each map to their resource. Anything
     * else, including null, maps to capacity_status_unknown.
     */
    public int getStatusMessageId() {
        return "Free".equalsIgnoreCase(this.status) ? R.string.capacity_status_free : "Busy".equalsIgnoreCase(this.status) ? R.string.capacity_status_busy : "Closed"
                .equalsIgnoreCase(this.status) ? R.string.capacity_status_closed : R.string.capacity_status_unknown;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getFree() {
        return this.free;
    }

    public String getStatus() {
        return this.status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.capacity);
        dest.writeInt(this.free);
        dest.writeString(this.status);
    }

    @Override
    public int hashCode() {
        // Example: capacity 10, free 3 and a null status give 31*1+10=41, then 31*41+3=1274, then
        // 31*1274+0=39494.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.capacity;
        result = prime * result + this.free;
        return prime * result + (this.status == null ? 0 : this.status.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (CapacityLive.class != obj.getClass()) {
            result = false;
        } else {

            CapacityLive other = (CapacityLive) obj;
            if (this.capacity != other.capacity) {
                result = false;
            } else if (this.free != other.free) {
                result = false;
            } else {
                // Status comparison here is case-sensitive, so Free and FREE make unequal objects
                // even though getStatusMessageId maps both to the same resource.
                if (this.status == null) {
                    result = other.status == null;
                } else {
                    result = this.status.equals(other.status);
                }
            }

        }

        return result;
    }

    @Override
    public String toString() {
        return "CapacityLive [capacity=" + this.capacity + ", free=" + this.free + ", status="
               + this.status + "]";
    }
}
