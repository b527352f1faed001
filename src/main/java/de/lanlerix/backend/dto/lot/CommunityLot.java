/*
 * Holds one community lot so it can be passed between Android components and drawn on the map as a
 * navigation target. Parcel round trips run through writeToParcel and, via CREATOR, the private
 * Parcel constructor. Both must handle the fields in exactly the same order, so a new field has to
 * be added to both at the same position. equals and hashCode cover the same eight fields, so two
 * lots are equal only when every field matches, including the nested purchase and vehicle.
 */
package de.lanlerix.backend.dto.lot;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.lanlerix.R;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.backend.dto.user.Vehicle;
import de.lanlerix.ui.map.navigation.NavigationTarget;

import java.util.Date;

/**
 * A community lot as the backend keeps it: offered by a provider (with the provider's vehicle and
 * the lot's address) and, once bought, carrying the buyer's side in bought. state is one of the
 * LotState labels.
 */
public class CommunityLot implements Parcelable, NavigationTarget {

    /**
     * Android finds this field by its name CREATOR to rebuild lots from a Parcel; it delegates to
     * the private constructor.
     */
    public static final Creator<CommunityLot> CREATOR = new Creator<CommunityLot>() {
        @Override
        public CommunityLot createFromParcel(Parcel in) {
            return new CommunityLot(in);
        }

        @Override
        public CommunityLot[] newArray(int size) {
            // Lets the framework allocate typed arrays; for example newArray(3) returns three null
            // slots.
            return new CommunityLot[size];
        }
    };

    private String id;
    private Position loc;
    private Date expires;
    private String state;
    private boolean nearby;
    private CommunityPurchase bought;
    private Vehicle vehicle;
    private String address;

    public CommunityLot() {
    }

    /**
     * Reads in writeToParcel order: id, loc, expires, state, nearby as an int, bought, vehicle,
     * address.
     */
    private CommunityLot(Parcel in) {
        // One loader serves loc, bought and vehicle; readParcelable uses it to resolve their
        // concrete classes.
        ClassLoader loader = CommunityLot.class.getClassLoader();
        this.id = in.readString();
        this.loc = in.readParcelable(loader);
        // expires travels as a Serializable, so a null date comes back null.
        this.expires = (Date) in.readSerializable();
        this.state = in.readString();
        // The boolean travels as 1 or 0, so any nonzero int reads back as true.
        this.nearby = in.readInt() != 0;
        // A lot nobody bought has a null bought, which writeParcelable writes as null and
        // readParcelable returns as null.
        this.bought = in.readParcelable(loader);
        this.vehicle = in.readParcelable(loader);
        this.address = in.readString();
    }

    public String getId() {
        return this.id;
    }

    /**
     * getLoc implements NavigationTarget, the only declared interface with such a method, so the
     * map uses this position for navigation.
     */
    @Override
    public Position getLoc() {
        return this.loc;
    }

    public Date getExpires() {
        return this.expires;
    }

    /**
     * @return one of the LotState labels, for example "Offered"
     */
    public String getState() {
        return this.state;
    }

    /**
     * True when the consumer is near the lot.
     */
    public boolean isNearby() {
        return this.nearby;
    }

    /**
     * @return the buyer's side, or null while nobody bought the lot
     */
    public CommunityPurchase getBought() {
        return this.bought;
    }

    /**
     * The provider's vehicle.
     */
    public Vehicle getVehicle() {
        return this.vehicle;
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * The marker title is the same resource string for every community lot and does not depend on
     * any field.
     */
    @Override
    public String getMarkerTitle(Context context) {
        return context.getString(R.string.community_lot_dialog_title);
    }

    @Override
    public int getMarkerResourceId() {
        // The marker icon is likewise fixed for all community lots.
        return R.drawable.f_car_share;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeParcelable(this.loc, flags);
        dest.writeSerializable(this.expires);
        dest.writeString(this.state);
        // Written as an int because the constructor reads it back with readInt.
        dest.writeInt(this.nearby ? 1 : 0);
        dest.writeParcelable(this.bought, flags);
        dest.writeParcelable(this.vehicle, flags);
        dest.writeString(this.address);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CommunityLot.class != o.getClass()) return false;

        CommunityLot that = (CommunityLot) o;

        // The primitive field is checked first; each nullable field is then treated as equal only
        // when both sides are null or equals returns true.
        if (nearby != that.nearby) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (loc != null ? !loc.equals(that.loc) : that.loc != null) return false;
        if (expires != null ? !expires.equals(that.expires) : that.expires != null) return false;
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        if (bought != null ? !bought.equals(that.bought) : that.bought != null) return false;
        if (vehicle != null ? !vehicle.equals(that.vehicle) : that.vehicle != null) return false;
        return address != null ? address.equals(that.address) : that.address == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with factor 31 and 0 for null, so equal lots get
        // equal hashes; for example, all fields null with nearby false gives 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (expires != null ? expires.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (nearby ? 1 : 0);
        result = 31 * result + (bought != null ? bought.hashCode() : 0);
        result = 31 * result + (vehicle != null ? vehicle.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CommunityLot{" + "id='" + id + '\'' + ", loc=" + loc + ", expires=" + expires + ", state='"
               + state + '\'' + ", nearby=" + nearby + ", bought=" + bought + ", vehicle=" + vehicle
               + ", address='" + address + '\'' + '}';
    }
}
