/*
 * A Parcelable holder for one navigation session: a directions response, a community lot and a
 * parking space, any of which may be null. The Parcel constructor reads the three values in the
 * same order writeToParcel writes them. equals and hashCode both cover all three fields with null
 * checks, so equal contexts hash alike.
 */
package de.lanlerix.ui.map.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;

public class NavigationContext implements Parcelable {

    /**
     * Android rebuilds parcelled instances through this static CREATOR field, so it must keep this
     * name and stay public.
     */
    public static final Parcelable.Creator<NavigationContext> CREATOR = new Parcelable.Creator<NavigationContext>() {
        @Override
        public NavigationContext createFromParcel(Parcel in) {
            return new NavigationContext(in);
        }

        @Override
        public NavigationContext[] newArray(int size) {
            return new NavigationContext[size];
        }
    };

    private DirectionsResponse directionsResponse;
    private CommunityLot communityLot;
    private ParkingSpace space;

    public NavigationContext() {
    }

    /**
     * The read order must match writeToParcel exactly: directions, then community lot, then space.
     * Swapping the order would assign values to the wrong fields.
     */
    public NavigationContext(Parcel in) {
        directionsResponse = in.readParcelable(NavigationContext.class.getClassLoader());
        communityLot = in.readParcelable(NavigationContext.class.getClassLoader());
        space = in.readParcelable(NavigationContext.class.getClassLoader());
    }

    /**
     * Directions from 'there' to main target of departure (e.g. a parking space).
     */
    public DirectionsResponse getDirectionsResponse() {
        return directionsResponse;
    }

    public void setDirectionsResponse(DirectionsResponse directionsResponse) {
        this.directionsResponse = directionsResponse;
    }

    public CommunityLot getCommunityLot() {
        return communityLot;
    }

    public void setCommunityLot(CommunityLot communityLot) {
        this.communityLot = communityLot;
    }

    public ParkingSpace getSpace() {
        return space;
    }

    public void setSpace(ParkingSpace space) {
        this.space = space;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(directionsResponse, flags);
        dest.writeParcelable(communityLot, flags);
        dest.writeParcelable(space, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a
        // NavigationContext.
        if (o == null || NavigationContext.class != o.getClass()) return false;

        NavigationContext that = (NavigationContext) o;

        if (communityLot != null ? !communityLot.equals(that.communityLot) : that.communityLot != null) return false;
        if (directionsResponse != null ? !directionsResponse.equals(that.directionsResponse) : that.directionsResponse != null)
            return false;
        // Double negation: returns true only if both spaces are null or they are equal.
        return !(space != null ? !space.equals(that.space) : that.space != null);
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so a context with all three fields null hashes to 0.
        int result = directionsResponse != null ? directionsResponse.hashCode() : 0;
        result = 31 * result + (communityLot != null ? communityLot.hashCode() : 0);
        result = 31 * result + (space != null ? space.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NavigationContext{" +
                "directionsResponse=" + directionsResponse +
                ", communityLot=" + communityLot +
                ", space=" + space +
                '}';
    }
}
