/*
 * Represents a map position in degrees and converts it into the LatLng types of Google Maps and of
 * the simplelatlng library. It travels as a Parcelable of two doubles, lat then lon, or through
 * Java serialization. equals compares the doubles with Double.compare, so NaN equals NaN and 0.0
 * differs from -0.0. hashCode hashes the same bit patterns, which keeps the two methods
 * consistent.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A map position in degrees; the JSON keys are "lat" and "lon".
 */
public class Position implements Serializable, Parcelable {

    private static final long serialVersionUID = -1353882253978961114L;

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    private double lat;

    private double lon;

    public Position() {
    }

    /**
     * Reads in writeToParcel order: lat, then lon.
     */
    public Position(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
    }

    public double getLat() {
        return this.lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return this.lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Builds a new LatLng on each call, so later setLat or setLon calls do not change a LatLng
     * already returned.
     */
    public LatLng toLatLng() {
        return new LatLng(this.lat, this.lon);
    }

    public com.javadocmd.simplelatlng.LatLng toSimpleLatLng() {
        return new com.javadocmd.simplelatlng.LatLng(this.lat, this.lon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Position that = (Position) o;

        return Double.compare(that.lat, lat) == 0 && Double.compare(that.lon, lon) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes the high and low 32 bits of each double's bit pattern, as Double.hashCode does,
        // then combines lat and lon with the usual factor 31.
        long temp = Double.doubleToLongBits(lat);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Position{" + "lat=" + lat + ", lon=" + lon + '}';
    }
}
