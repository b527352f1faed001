/*
 * Holds the three arrays a map query yields (parking spaces, ephemeral lots and community lot
 * infos) and moves them across Android parcels. writeToParcel and the Parcel constructor must
 * handle the arrays in the same order: spaces, then ephemeral, then community. Otherwise values
 * land in the wrong field and the typed copy fails. The getters hide null arrays behind fresh
 * empty ones, but equals, hashCode and toString work on the raw fields, so a null array and an
 * empty one are not equal.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class MapResult implements Parcelable {

	/**
	 * The platform uses this to rebuild instances, and each call goes through the Parcel
	 * constructor.
	 */
	public static final Creator<MapResult> CREATOR = new Creator<MapResult>() {
		@Override
		public MapResult createFromParcel(Parcel in) {
			return new MapResult(in);
		}

		@Override
		public MapResult[] newArray(int size) {
			return new MapResult[size];
		}
	};

	private ParkingSpace[] spaces;
	private EphemeralLot[] ephemeral;
	private CommunityLotInfo[] community;

	/**
	 * Leaves all three arrays null, so each getter then hands back an empty array.
	 */
	public MapResult() {

	}

	public MapResult(Parcel in) {
		ClassLoader loader = MapResult.class.getClassLoader();
		// the parcel yields a Parcelable[], which has to be copied into a typed array
		Parcelable[] parcelables = in.readParcelableArray(loader);
		// Copying into a typed array throws ArrayStoreException if any element is of another type.
		// A null array read from the parcel stays null, so its getter then returns an empty array.
		this.spaces = (parcelables == null) ? null
				: Arrays.copyOf(parcelables, parcelables.length, ParkingSpace[].class);
		// The second read is the ephemeral array, matching the second write in writeToParcel.
		parcelables = in.readParcelableArray(loader);
		this.ephemeral = (parcelables == null) ? null
				: Arrays.copyOf(parcelables, parcelables.length, EphemeralLot[].class);
		parcelables = in.readParcelableArray(loader);
		this.community = (parcelables == null) ? null
				: Arrays.copyOf(parcelables, parcelables.length, CommunityLotInfo[].class);
	}

	/**
	 * When the field is null, a fresh empty array is built on each call. Otherwise the stored
	 * array itself is returned, so changes made to its elements show in this object.
	 */
	public EphemeralLot[] getEphemeralLots() {
		return ((this.ephemeral == null) ? new EphemeralLot[0] : this.ephemeral);
	}

	public CommunityLotInfo[] getCommunity() {
		return ((this.community == null) ? new CommunityLotInfo[0] : this.community);
	}

	public ParkingSpace[] getSpaces() {
		return ((this.spaces == null) ? new ParkingSpace[0] : this.spaces);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(this.spaces, flags);
		dest.writeParcelableArray(this.ephemeral, flags);
		dest.writeParcelableArray(this.community, flags);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.community == null) ? 0 : Arrays.hashCode(this.community));
		result = prime * result
				+ ((this.spaces == null) ? 0 : Arrays.hashCode(this.spaces));
		result = prime * result
				+ ((this.ephemeral == null) ? 0 : Arrays.hashCode(this.ephemeral));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MapResult other = (MapResult) obj;
		if (this.community == null) {
			if (other.community != null) {
				return false;
			}
		} else if (!Arrays.equals(this.community, other.community)) {
			return false;
		}
		if (this.spaces == null) {
			if (other.spaces != null) {
				return false;
			}
		} else if (!Arrays.equals(this.spaces, other.spaces)) {
			return false;
		}
		if (this.ephemeral == null) {
			if (other.ephemeral != null) {
				return false;
			}
		} else if (!Arrays.equals(this.ephemeral, other.ephemeral)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MapResult [spaces=" + Arrays.toString(this.spaces) + ", community="
				+ Arrays.toString(this.community) + ", ephemeralLots="
				+ Arrays.toString(this.ephemeral) + "]";
	}

}
