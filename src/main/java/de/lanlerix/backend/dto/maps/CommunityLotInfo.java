/*
 * Carries the map-list summary of a community lot between components, as a Parcelable or through
 * Java serialization, and exposes its position through PositionAware so generic code such as the
 * cell grouping can handle it. A Parcel has no field names, so writeToParcel and the Parcel
 * constructor must keep the same field order; CREATOR passes that constructor to the platform.
 * equals and hashCode take every field into account, and null fields are allowed in both.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * The map-list summary of a community lot offered by another driver: where it is, until when it
 * is offered, whether the provider asks an additional fee and its price in points.
 */
public class CommunityLotInfo implements Serializable, Parcelable, PositionAware {

    private static final long serialVersionUID = -1353882253978961114L;

    public static final Creator<CommunityLotInfo> CREATOR = new Creator<CommunityLotInfo>() {
        public CommunityLotInfo createFromParcel(Parcel in) {
            return new CommunityLotInfo(in);
        }

        public CommunityLotInfo[] newArray(int size) {
            return new CommunityLotInfo[size];
        }
    };

    private String id;

    /**
     * Travels as a nested Parcelable; writeParcelable records its class, so readParcelable can
     * rebuild the Position with the given class loader.
     */
    private Position loc;

    private Date expires;

    private boolean fee;

    private int price;

    public CommunityLotInfo() {
    }

    /**
     * Reads in writeToParcel order: id, loc, expires, fee as an int, price.
     */
    public CommunityLotInfo(Parcel in) {
        this.id = in.readString();
        this.loc = in.readParcelable(CommunityLotInfo.class.getClassLoader());
        // Date is not Parcelable, so it goes through writeSerializable, and a null date comes back
        // as null.
        this.expires = (Date) in.readSerializable();
        // The flag is parceled as an int, 1 for true and 0 for false; any non-zero value reads
        // back as true.
        this.fee = in.readInt() != 0;
        this.price = in.readInt();
    }

    public String getId() {
        return this.id;
    }

    /**
     * Exposes the position required by PositionAware.
     */
    @Override
    public Position getLoc() {
        return this.loc;
    }

    public Date getExpires() {
        return this.expires;
    }

    /**
     * True when the provider asks an additional fee.
     */
    public boolean isFee() {
        return this.fee;
    }

    public int getPrice() {
        return this.price;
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
        dest.writeInt(this.fee ? 1 : 0);
        dest.writeInt(this.price);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommunityLotInfo that = (CommunityLotInfo) o;

        if (this.fee != that.fee) return false;
        if (this.price != that.price) return false;
        if (this.id != null ? !this.id.equals(that.id) : that.id != null) return false;
        if (this.loc != null ? !this.loc.equals(that.loc) : that.loc != null) return false;
        return this.expires != null ? this.expires.equals(that.expires) : that.expires == null;
    }

    @Override
    public int hashCode() {
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.loc != null ? this.loc.hashCode() : 0);
        result = 31 * result + (this.expires != null ? this.expires.hashCode() : 0);
        // Folds the flag in as 1 or 0 after multiplying by 31, matching the int form used in the
        // Parcel.
        result = 31 * result + (this.fee ? 1 : 0);
        result = 31 * result + this.price;
        return result;
    }

    @Override
    public String toString() {
        return "CommunityLotInfo{" + "id='" + id + '\'' + ", loc=" + loc + ", expires=" + expires
               + ", fee=" + fee + ", price=" + price + '}';
    }
}
