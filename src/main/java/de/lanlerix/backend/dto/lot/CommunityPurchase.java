/*
 * Carries the buyer's side of a deal and moves it as a Parcelable. writeToParcel writes pos,
 * vehicleId and vehicle, and the private constructor, reached through CREATOR, reads them back in
 * that same order, so the two must change together. pos and vehicle are nested Parcelables, and
 * either may be null. A client fills in a purchase through the setters for pos and vehicleId, the
 * only two fields that have them.
 */
package de.lanlerix.backend.dto.lot;

import android.os.Parcel;
import android.os.Parcelable;

import de.lanlerix.backend.dto.user.Vehicle;

/**
 * The buyer's side of a deal: sent as the buy request with the buyer's position and vehicle id,
 * and returned inside the lot (CommunityLot.getBought()) with the buyer's vehicle filled in by the
 * server.
 */
public class CommunityPurchase implements Parcelable {

    public static final Creator<CommunityPurchase> CREATOR = new Creator<CommunityPurchase>() {
        @Override
        public CommunityPurchase createFromParcel(Parcel in) {
            return new CommunityPurchase(in);
        }

        @Override
        public CommunityPurchase[] newArray(int size) {
            return new CommunityPurchase[size];
        }
    };

    private WayPoint pos;
    private String vehicleId;
    private Vehicle vehicle;

    public CommunityPurchase() {
    }

    /**
     * Reads in writeToParcel order: pos, vehicleId, vehicle.
     */
    private CommunityPurchase(Parcel in) {
        // Both nested Parcelables are read with one loader taken from this class, used to find the
        // WayPoint and Vehicle CREATORs.
        ClassLoader loader = CommunityPurchase.class.getClassLoader();
        this.pos = in.readParcelable(loader);
        this.vehicleId = in.readString();
        this.vehicle = in.readParcelable(loader);
    }

    public WayPoint getPos() {
        return this.pos;
    }

    public void setPos(WayPoint pos) {
        this.pos = pos;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * The buyer's vehicle; null in a purchase this client built.
     */
    public Vehicle getVehicle() {
        return this.vehicle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.pos, flags);
        dest.writeString(this.vehicleId);
        // The flags are passed on to the nested writes just as writeToParcel received them.
        dest.writeParcelable(this.vehicle, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CommunityPurchase.class != o.getClass()) return false;

        CommunityPurchase that = (CommunityPurchase) o;

        // Equality covers all three fields, and two nulls count as equal.
        if (pos != null ? !pos.equals(that.pos) : that.pos != null) return false;
        if (vehicleId != null ? !vehicleId.equals(that.vehicleId) : that.vehicleId != null) return false;
        return vehicle != null ? vehicle.equals(that.vehicle) : that.vehicle == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, a null counting as 0, so hashCode stays
        // consistent with equals.
        int result = pos != null ? pos.hashCode() : 0;
        result = 31 * result + (vehicleId != null ? vehicleId.hashCode() : 0);
        result = 31 * result + (vehicle != null ? vehicle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CommunityPurchase{" + "pos=" + pos + ", vehicleId='" + vehicleId + '\'' + ", vehicle=" + vehicle + '}';
    }
}
