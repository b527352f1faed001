package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The street address of a parking space (JSON keys "street" and "nr"). Either may be null.
 */
public class AddressInfo implements Serializable, Parcelable {

    private static final long serialVersionUID = -1353882253978961114L;

    public static final Creator<AddressInfo> CREATOR = new Creator<AddressInfo>() {
        public AddressInfo createFromParcel(Parcel in) {
            return new AddressInfo(in);
        }

        public AddressInfo[] newArray(int size) {
            return new AddressInfo[size];
        }
    };

    private String street;

    private String nr;

    public AddressInfo() {
    }

    /**
     * Reads in writeToParcel order: street, then nr.
     */
    public AddressInfo(Parcel in) {
        this.street = in.readString();
        this.nr = in.readString();
    }

    /**
     * True when there is a street to show.
     */
    public boolean hasAdressInfo() {
        return this.street != null && this.street.trim().length() > 0;
    }

    /**
     * The street followed by the house number, or the street alone when there is no number.
     */
    public String getStreetWithNr() {
        if (this.nr == null || this.nr.trim().length() == 0) {
            return this.street;
        }
        return this.street + " " + this.nr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.street);
        dest.writeString(this.nr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressInfo that = (AddressInfo) o;

        if (this.street != null ? !this.street.equals(that.street) : that.street != null) return false;
        return this.nr != null ? this.nr.equals(that.nr) : that.nr == null;
    }

    @Override
    public int hashCode() {
        int result = this.street != null ? this.street.hashCode() : 0;
        result = 31 * result + (this.nr != null ? this.nr.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AddressInfo{" + "street='" + street + '\'' + ", nr='" + nr + '\'' + '}';
    }
}
