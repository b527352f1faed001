/*
 * Holds the outline of a parking area as an ordered list of positions and carries it between
 * Android components as a Parcelable or through Java serialization. The Parcel constructor
 * rebuilds the list that writeToParcel flattens with writeList, and CREATOR hands that constructor
 * to the platform. Equality and hash code depend on the list alone, so two outlines are equal only
 * when they have the same positions in the same order.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outline of a parking area as a list of positions (JSON key "points").
 */
public class Area implements Serializable, Parcelable {

    private static final long serialVersionUID = -1353882253978961114L;

    public static final Creator<Area> CREATOR = new Creator<Area>() {
        public Area createFromParcel(Parcel in) {
            return new Area(in);
        }

        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    /**
     * Null until the Parcel constructor or other code fills it; getPoints returns this list itself
     * rather than a copy.
     */
    private List<Position> points;

    public Area() {
    }

    /**
     * readList fills a list that is passed in, so it is created first.
     */
    public Area(Parcel in) {
        this.points = new ArrayList<Position>();
        in.readList(this.points, Area.class.getClassLoader());
    }

    public List<Position> getPoints() {
        return this.points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.points);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Area that = (Area) o;

        return this.points != null ? this.points.equals(that.points) : that.points == null;
    }

    @Override
    public int hashCode() {
        return this.points != null ? this.points.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Area{" + "points=" + points + '}';
    }
}
