/*
 * Describes a lot by its id, source, kind, size, creation time and position, plus three yes/no
 * flags, and exposes it as a map marker and navigation target. getMarkerTitle and
 * getMarkerResourceId return the same title and icon for every instance. Parcelling writes the
 * four strings, then created as milliseconds, then the position, then the three flags as ints. The
 * parcel constructor must read them in exactly that order.
 */
package de.lanlerix.backend.dto.maps;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.lanlerix.R;
import de.lanlerix.ui.map.navigation.NavigationTarget;

import java.io.Serializable;
import java.util.Date;

public class EphemeralLot implements Serializable, Parcelable, PositionAware, NavigationTarget {

    private static final long serialVersionUID = -1353882253978961114L;

    private String id;

    private String source;

    private String kind;

    private String size;

    private Date created;

    private Position loc;

    /**
     * The flags are boxed Booleans, so setters or the default constructor can leave them null. The
     * parcel constructor always sets them to true or false.
     */
    private Boolean fee;

    private Boolean chargingPoint;

    private Boolean impaired;

    public static final Creator<EphemeralLot> CREATOR = new Creator<EphemeralLot>() {
        public EphemeralLot createFromParcel(Parcel in) {
            return new EphemeralLot(in);
        }

        public EphemeralLot[] newArray(int size) {
            return new EphemeralLot[size];
        }
    };

    public EphemeralLot() {
    }

    /**
     * Reads fields in the order writeToParcel writes them. created is rebuilt as a new Date from
     * epoch milliseconds. Each flag becomes true only for a non-zero int, so 1 reads as true and 0
     * as false.
     */
    public EphemeralLot(Parcel in) {
        ClassLoader loader = EphemeralLot.class.getClassLoader();

        this.id = in.readString();
        this.source = in.readString();
        this.kind = in.readString();
        this.size = in.readString();
        this.created = new Date(in.readLong());
        // The class's own loader is passed so the Parcel can load the Position class named in the
        // stream.
        this.loc = in.readParcelable(loader);
        this.fee = in.readInt() != 0;
        this.chargingPoint = in.readInt() != 0;
        this.impaired = in.readInt() != 0;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKind() {
        return this.kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getSize() {
        return this.size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public Position getLoc() {
        return this.loc;
    }

    public void setLoc(Position loc) {
        this.loc = loc;
    }

    public Boolean getFee() {
        return this.fee;
    }

    public void setFee(Boolean fee) {
        this.fee = fee;
    }

    public Boolean getChargingPoint() {
        return this.chargingPoint;
    }

    public void setChargingPoint(Boolean chargingPoint) {
        this.chargingPoint = chargingPoint;
    }

    public Boolean getImpaired() {
        return this.impaired;
    }

    public void setImpaired(Boolean impaired) {
        this.impaired = impaired;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {

            EphemeralLot that = (EphemeralLot) o;

            // Checks chargingPoint, created, fee, id, impaired, kind, loc and size in turn,
            // stopping at the first field that differs. source decides when all of those match,
            // and two nulls in the same field count as equal.
            if (chargingPoint != null ? !chargingPoint.equals(that.chargingPoint)
                    : that.chargingPoint != null) {
                result = false;
            } else if (created != null ? !created.equals(that.created) : that.created != null) {
                result = false;
            } else if (fee != null ? !fee.equals(that.fee) : that.fee != null) {
                result = false;
            } else if (id != null ? !id.equals(that.id) : that.id != null) {
                result = false;
            } else if (impaired != null ? !impaired.equals(that.impaired) : that.impaired != null) {
                result = false;
            } else if (kind != null ? !kind.equals(that.kind) : that.kind != null) {
                result = false;
            } else if (loc != null ? !loc.equals(that.loc) : that.loc != null) {
                result = false;
            } else if (size != null ? !size.equals(that.size) : that.size != null) {
                result = false;
            } else {
                result = !(source != null ? !source.equals(that.source) : that.source != null);
            }

        }

        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds the nine fields in declaration order with multiplier 31, with nulls as 0. For
        // example, an id hashing to h with every other field null gives h*31^8 in wrapping int
        // arithmetic.
        int result = id != null ? id.hashCode() : 0;

        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (fee != null ? fee.hashCode() : 0);
        result = 31 * result + (chargingPoint != null ? chargingPoint.hashCode() : 0);
        result = 31 * result + (impaired != null ? impaired.hashCode() : 0);

        return result;
    }

    @Override
    public String getMarkerTitle(Context context) {
        // Returns the same localized ephemeral_lot string for every instance, regardless of its
        // fields.
        return context.getString(R.string.ephemeral_lot);
    }

    @Override
    public int getMarkerResourceId() {
        // Every instance uses the same f_car_share drawable as its marker icon.
        return R.drawable.f_car_share;
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.source);
        dest.writeString(this.kind);
        dest.writeString(this.size);
        // created and the three flags are dereferenced or unboxed here, so they must be non-null
        // before writing. created travels as milliseconds since the epoch.
        dest.writeLong(this.created.getTime());
        dest.writeParcelable(this.loc, flags);
        // Each flag is stored as 1 for true and 0 for false, the values the parcel constructor
        // turns back into Booleans.
        dest.writeInt(this.fee ? 1 : 0);
        dest.writeInt(this.chargingPoint ? 1 : 0);
        dest.writeInt(this.impaired ? 1 : 0);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "EphemeralLot{" + "id='" + id + '\'' + ", source='" + source + '\'' + ", kind='"
               + kind + '\'' + ", size='" + size + '\'' + ", created=" + created + ", loc=" + loc
               + ", fee=" + fee + ", chargingPoint=" + chargingPoint + ", impaired=" + impaired
               + '}';
    }
}
