/*
 * Holds a directions answer and moves it between Android components as a Parcelable. writeToParcel
 * writes status and then the route list. The private constructor, reached through CREATOR, reads
 * them back in that same order, so the two must change together. Routes are read with this class's
 * loader so the Route elements can be rebuilt.
 */
package de.lanlerix.backend.dto.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the directions web service: its status ("OK" when a route was found) and the
 * routes.
 */
public class DirectionsResponse implements Parcelable {

    /**
     * The platform uses CREATOR to rebuild an instance from a Parcel; it hands the parcel to the
     * private constructor.
     */
    public static final Creator<DirectionsResponse> CREATOR = new Creator<DirectionsResponse>() {
        @Override
        public DirectionsResponse createFromParcel(Parcel in) {
            return new DirectionsResponse(in);
        }

        @Override
        public DirectionsResponse[] newArray(int size) {
            return new DirectionsResponse[size];
        }
    };

    private String status;
    private List<Route> routes;

    public DirectionsResponse() {
    }

    /**
     * Reads in writeToParcel order: status, routes.
     */
    private DirectionsResponse(Parcel in) {
        this.status = in.readString();
        // readList fills a list that already exists, so a new one is created first.
        this.routes = new ArrayList<Route>();
        in.readList(this.routes, DirectionsResponse.class.getClassLoader());
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * @return the first route, or null when there is none
     */
    public Route getFirstRoute() {
        // A missing list and an empty one both give null, so callers need only one null check.
        return this.routes == null || this.routes.isEmpty() ? null : this.routes.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        dest.writeList(this.routes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DirectionsResponse.class != o.getClass()) return false;

        DirectionsResponse that = (DirectionsResponse) o;

        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        return routes != null ? routes.equals(that.routes) : that.routes == null;
    }

    @Override
    public int hashCode() {
        // Mixes both fields with the usual 31 multiplier, a null counting as 0, so objects equal
        // by equals hash alike.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (routes != null ? routes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DirectionsResponse{" + "status='" + status + '\'' + ", routes=" + routes + '}';
    }
}
