package de.lanlerix.backend.dto.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One route of a directions answer, made of legs (one leg without waypoints). The web service
 * gives distance and duration per leg only, so the route sums them.
 */
public class Route implements Parcelable {

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    private List<Leg> legs;

    public Route() {
    }

    private Route(Parcel in) {
        this.legs = new ArrayList<Leg>();
        in.readList(this.legs, Route.class.getClassLoader());
    }

    /**
     * @return the legs, an empty list when there are none
     */
    public List<Leg> getLegs() {
        return this.legs == null ? new ArrayList<Leg>() : this.legs;
    }

    /**
     * @return the steps of all legs, in order
     */
    public List<Step> getAllSteps() {
        List<Step> steps = new ArrayList<Step>();
        for (Leg leg : getLegs()) {
            steps.addAll(leg.getSteps());
        }
        return steps;
    }

    /**
     * @return the length of the route in meters
     */
    public long getDistance() {
        long distance = 0;
        for (Leg leg : getLegs()) {
            distance += leg.getDistanceValue();
        }
        return distance;
    }

    /**
     * @return the travel time of the route in seconds
     */
    public long getDuration() {
        long duration = 0;
        for (Leg leg : getLegs()) {
            duration += leg.getDurationValue();
        }
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.legs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Route.class != o.getClass()) return false;

        Route that = (Route) o;

        return legs != null ? legs.equals(that.legs) : that.legs == null;
    }

    @Override
    public int hashCode() {
        return legs != null ? legs.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Route{" + "legs=" + legs + '}';
    }
}
