/*
 * Pairs a map position with an integer intensity weight and lets the pair travel through an
 * Android parcel. Intensity defaults to 0, and both values can be changed through setters.
 */
package de.lanlerix.backend.dto.maps;

import android.os.Parcel;
import android.os.Parcelable;

public class WeightedPoints implements Parcelable {

	private Position loc;
	private int intensity;

	public static Parcelable.Creator<WeightedPoints> CREATOR = new Parcelable.Creator<WeightedPoints>() {

		@Override
		public WeightedPoints createFromParcel(Parcel source) {
			return new WeightedPoints(source);
		}

		@Override
		public WeightedPoints[] newArray(int size) {
			return new WeightedPoints[size];
		}
	};

	public WeightedPoints() {

	}

	/**
	 * Reads the position before the int, the same order writeToParcel uses. Reversing the order on
	 * either side would misread both values.
	 */
	private WeightedPoints(Parcel in) {
		this.loc = in.readParcelable(Position.class.getClassLoader());
		this.intensity = in.readInt();
	}

	public Position getLoc() {
		return this.loc;
	}

	public void setLoc(Position loc) {
		this.loc = loc;
	}

	public int getIntensity() {
		return this.intensity;
	}

	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	/**
	 * Equal only when the intensities match and both positions are null or equal. hashCode mixes
	 * in the same two values.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WeightedPoints that = (WeightedPoints) o;

		if (this.intensity != that.intensity) return false;
		if (this.loc != null ? !this.loc.equals(that.loc) : that.loc != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = this.loc != null ? this.loc.hashCode() : 0;
		result = 31 * result + this.intensity;
		return result;
	}

	@Override
	public String toString() {
		return "WeightedPoints{" +
				"loc=" + this.loc +
				", intensity=" + this.intensity +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.loc, 0);
		dest.writeInt(this.intensity);
	}

}
