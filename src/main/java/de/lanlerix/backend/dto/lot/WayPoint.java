/*
 * Records one sampled position with an optional bearing, speed and timestamp. It is converted to
 * JSON through custom LatLng converters and to Android parcels through writeToParcel and the
 * private parcel constructor. Any field may be null, and equals, hashCode and toString handle that
 * field by field.
 */
package de.lanlerix.backend.dto.lot;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.json.LatLngDeserializer;
import de.lanlerix.backend.json.LatLngSerializer;

import java.util.Date;

public class WayPoint implements Parcelable {

    public static Creator<WayPoint> CREATOR = new Creator<WayPoint>() {
        @Override
        public WayPoint createFromParcel(Parcel source) {
            return new WayPoint(source);
        }

        @Override
        public WayPoint[] newArray(int size) {
            return new WayPoint[size];
        }
    };
    /**
     * Jackson converts the map coordinate with LatLngSerializer and LatLngDeserializer instead of
     * its default bean handling.
     */
    @JsonSerialize(using = LatLngSerializer.class)
    @JsonDeserialize(using = LatLngDeserializer.class)
    private LatLng loc;

    /**
     * Boxed, so it can be null, and writeValue and readValue carry that null through a parcel
     * unchanged.
     */
    private Float bearing;

    private Float speed;

    private Date time;

    /**
     * Reads loc, bearing, speed and time in the order writeToParcel writes them. bearing and speed
     * go through readValue so a null survives, and time comes back through Java serialization.
     */
    private WayPoint(Parcel in) {
        this.loc = in.readParcelable(LatLng.class.getClassLoader());
        this.bearing = (Float) in.readValue(Float.class.getClassLoader());
        this.speed = (Float) in.readValue(Float.class.getClassLoader());
        this.time = (Date) in.readSerializable();
    }

    public WayPoint() {
    }

    public LatLng getLoc() {
        return this.loc;
    }

    public void setLoc(LatLng loc) {
        this.loc = loc;
    }

    public Float getBearing() {
        return this.bearing;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public Float getSpeed() {
        return this.speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Date getTime() {
        return this.time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.loc, flags);
        dest.writeValue(this.bearing);
        dest.writeValue(this.speed);
        dest.writeSerializable(this.time);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || WayPoint.class != o.getClass()) {
            result = false;
        } else {

            WayPoint wayPoint = (WayPoint) o;

            // Float.equals compares bit patterns, so NaN equals NaN here, while 0.0f and -0.0f
            // differ.
            if (bearing != null ? !bearing.equals(wayPoint.bearing) : wayPoint.bearing != null) {
                result = false;
            } else if (loc != null ? !loc.equals(wayPoint.loc) : wayPoint.loc != null) {
                result = false;
            } else if (speed != null ? !speed.equals(wayPoint.speed) : wayPoint.speed != null) {
                result = false;
            } else {
                result = !(time != null ? !time.equals(wayPoint.time) : wayPoint.time != null);
            }

        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines loc, bearing, speed and time with multiplier 31, each null counting as 0, so an
        // all-null point hashes to 0.
        return ((((loc != null ? loc.hashCode() : 0) * 31 + (bearing != null ? bearing.hashCode() : 0)) * 31 + (speed != null ? speed.hashCode() : 0)) * 31 + (time != null ? time.hashCode() : 0));
    }

    @Override
    public String toString() {
        return "WayPoint{" + "loc=" + loc + ", bearing=" + bearing + ", speed=" + speed + ", time=" + time + '}';
    }
}
