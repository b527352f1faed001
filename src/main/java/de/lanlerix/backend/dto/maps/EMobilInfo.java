/*
 * Describes the charging facilities at a parking space: the number of points, plug types, load
 * power and access method. Instances move between components through writeToParcel and the parcel
 * constructor, which share the order points, plug, loadPower, accessWith. equals and hashCode use
 * all four fields.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a info object for Parking Space with electromobility.
 */
public class EMobilInfo implements Serializable, Parcelable {

    private static final long serialVersionUID = -1353882253978961114L;
    /**
     * A plain int, so an unset count is 0 rather than null.
     */
    private int points;

    private List<String> plug;

    private String loadPower;

    private String accessWith;

    public static final Creator<EMobilInfo> CREATOR = new Creator<EMobilInfo>() {
        public EMobilInfo createFromParcel(Parcel in) {
            return new EMobilInfo(in);
        }

        public EMobilInfo[] newArray(int size) {
            return new EMobilInfo[size];
        }
    };

    public EMobilInfo() {

    }

    /**
     * Allocates plug before readList fills it, so an unmarshalled object always has a non-null
     * list. The class loader given is used to resolve the list elements.
     */
    public EMobilInfo(Parcel in) {
        this.points = in.readInt();
        this.plug = new ArrayList<>();
        in.readList(plug, EMobilInfo.class.getClassLoader());
        this.loadPower = in.readString();
        this.accessWith = in.readString();
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object and in
     * its hashCode.
     */
    public List<String> getPlug() {
        return this.plug;
    }

    public void setPlug(List<String> plug) {
        this.plug = plug;
    }

    public String getLoadPower() {
        return this.loadPower;
    }

    public void setLoadPower(String loadPower) {
        this.loadPower = loadPower;
    }

    public String getAccessWith() {
        return this.accessWith;
    }

    public void setAccessWith(String accessWith) {
        this.accessWith = accessWith;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.points);
        // writeList stores each element with its type, and readList in the parcel constructor
        // reads it back.
        dest.writeList(this.plug);
        dest.writeString(this.loadPower);
        dest.writeString(this.accessWith);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.accessWith == null ? 0 : this.accessWith.hashCode());
        result = prime * result + (this.loadPower == null ? 0 : this.loadPower.hashCode());
        // List.hashCode depends on element order, which matches the order-sensitive List.equals
        // used in equals.
        result = prime * result + (this.plug == null ? 0 : this.plug.hashCode());
        return prime * result + this.points;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (EMobilInfo.class != obj.getClass()) {
            result = false;
        } else {

            EMobilInfo other = (EMobilInfo) obj;
            // Compares accessWith, loadPower and plug in turn and returns false at the first
            // difference, then checks points last. Plug lists must match in order, so [A, B] and
            // [B, A] are unequal.
            if (this.accessWith == null) {
                if (other.accessWith != null) {
                    return false;
                }
            } else if (!this.accessWith.equals(other.accessWith)) {
                return false;
            }
            if (this.loadPower == null) {
                if (other.loadPower != null) {
                    return false;
                }
            } else if (!this.loadPower.equals(other.loadPower)) {
                return false;
            }
            if (this.plug == null) {
                if (other.plug != null) {
                    return false;
                }
            } else if (!this.plug.equals(other.plug)) {
                return false;
            }
            result = this.points == other.points;

        }

        return result;
    }

    @Override
    public String toString() {
        return "EMobilInfo [points=" + this.points + ", plug=" + this.plug + ", loadPower="
               + this.loadPower + ", accessWith=" + this.accessWith + "]";
    }
}
