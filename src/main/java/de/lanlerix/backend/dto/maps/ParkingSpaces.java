/*
 * Wraps a list of parking spaces so it can pass through an Android parcel as one object. The list
 * is written with writeList and read back into a new ArrayList.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParkingSpaces implements Parcelable {

	public static final Creator<ParkingSpaces> CREATOR = new Creator<ParkingSpaces>() {
		@Override
		public ParkingSpaces createFromParcel(Parcel in) {
			return new ParkingSpaces(in);
		}

		@Override
		public ParkingSpaces[] newArray(int size) {
			return new ParkingSpaces[size];
		}
	};

	private List<ParkingSpace> spaces;

	public ParkingSpaces() {

	}

	public ParkingSpaces(List<ParkingSpace> spaces) {
		this.spaces = spaces;
	}

	/**
	 * Elements are rebuilt with this class's loader. A list written as null is read back empty, so
	 * the copy no longer equals a source whose list was null.
	 */
	public ParkingSpaces(Parcel in) {
		this.spaces = new ArrayList<ParkingSpace>();
		in.readList(this.spaces, ParkingSpaces.class.getClassLoader());
	}

	/**
	 * A null list yields a new empty list on each call, so items added to that result are not
	 * kept.
	 */
	public List<ParkingSpace> getSpaces() {
		return ((this.spaces == null) ? new ArrayList<ParkingSpace>() : this.spaces);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.spaces);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.spaces == null) ? 0 : this.spaces.hashCode());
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
		ParkingSpaces other = (ParkingSpaces) obj;
		if (this.spaces == null) {
			if (other.spaces != null) {
				return false;
			}
		} else if (!this.spaces.equals(other.spaces)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ParkingSpaces [spaces=" + this.spaces + "]";
	}

}
