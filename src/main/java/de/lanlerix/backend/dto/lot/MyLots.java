/*
 * Holds the lots a user has provided and the lots they have bought as two arrays, and flattens
 * them for display with the provided ones first. Either array may be null, which hasNoLots,
 * getLotsProvidedFirst, equals, hashCode and toString all tolerate. The arrays cross process
 * boundaries through writeToParcel and the private parcel constructor, which must read provided
 * before bought to match the write order.
 */
package de.lanlerix.backend.dto.lot;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyLots implements Parcelable {

    public static Creator<MyLots> CREATOR = new Creator<MyLots>() {
        @Override
        public MyLots createFromParcel(Parcel source) {
            return new MyLots(source);
        }

        @Override
        public MyLots[] newArray(int size) {
            return new MyLots[size];
        }
    };
    private CommunityLot[] provided;
    private CommunityLot[] bought;

    public MyLots() {
    }

    /**
     * True when each array is null or has length zero, for example when provided is empty and
     * bought is null.
     */
    public boolean hasNoLots() {
        return (provided == null || provided.length == 0) && (bought == null || bought.length == 0);
    }

    /**
     * @return List of created community lots first, followed by bought ones.
     */
    public List<CommunityLot> getLotsProvidedFirst() {
        // Builds a fresh list on each call. With 2 provided lots and 1 bought lot it holds 3
        // entries, the provided ones at indexes 0 and 1. Adding or removing entries does not
        // change the stored arrays.
        List<CommunityLot> lots = new ArrayList<>();

        if (this.provided != null && this.provided.length != 0) {
            lots.addAll(Arrays.asList(provided));
        }

        if (this.bought != null && this.bought.length != 0) {
            lots.addAll(Arrays.asList(bought));
        }

        return lots;
    }

    public CommunityLot[] getProvided() {
        return this.provided;
    }

    public void setProvided(CommunityLot[] provided) {
        this.provided = provided;
    }

    public CommunityLot[] getBought() {
        return this.bought;
    }

    public void setBought(CommunityLot[] bought) {
        this.bought = bought;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || MyLots.class != o.getClass()) {
            result = false;
        } else {

            MyLots myLots = (MyLots) o;

            // Arrays.equals compares element by element with each lot's equals, so two instances
            // holding distinct but equal arrays are equal. bought is checked first, then provided.
            if (!Arrays.equals(bought, myLots.bought)) {
                result = false;
            } else {
                result = Arrays.equals(provided, myLots.provided);
            }

        }

        return result;
    }

    @Override
    public int hashCode() {
        return (provided != null ? Arrays.hashCode(provided) : 0) * 31 + (bought != null ? Arrays.hashCode(bought) : 0);
    }

    @Override
    public String toString() {
        return "MyLots{provided=" + Arrays.toString(provided) + ", bought=" + Arrays.toString(bought) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(this.provided, flags);
        dest.writeParcelableArray(this.bought, flags);
    }

    private MyLots(Parcel in) {
        // readParcelableArray returns a Parcelable[], so copy into a typed array
        Parcelable[] providedArray = in.readParcelableArray(MyLots.class.getClassLoader());
        // The null check keeps a missing array as null instead of passing it to Arrays.copyOf.
        // Arrays.copyOf would throw if any element were not a CommunityLot.
        this.provided = providedArray != null
                ? Arrays.copyOf(providedArray, providedArray.length, CommunityLot[].class) : null;
        Parcelable[] boughtArray = in.readParcelableArray(MyLots.class.getClassLoader());
        this.bought = boughtArray != null
                ? Arrays.copyOf(boughtArray, boughtArray.length, CommunityLot[].class) : null;
    }
}
