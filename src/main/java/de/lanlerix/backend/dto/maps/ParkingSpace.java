/*
 * Describes one parking place from the maps backend, filled from JSON through Jackson and carried
 * between Android components as a Parcelable or through Java serialization. The kind string and
 * the tags, infos, emobil and capacityLive values drive the derived answers: whether the place is
 * a garage, park-and-ride or charging place, whether a fee applies, and which title string and
 * marker drawable the map uses. writeToParcel and the Parcel constructor must keep the same field
 * order, since a parcel carries no field names.
 */
package de.lanlerix.backend.dto.maps;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.lanlerix.R;
import de.lanlerix.ui.map.navigation.NavigationTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkingSpace implements Serializable, Parcelable, NavigationTarget {

	/**
	 * Pinned so that Java serialization does not derive an ID from the shape of the class.
	 */
	private static final long serialVersionUID = -1353882253978961114L;

	public static final Creator<ParkingSpace> CREATOR = new Creator<ParkingSpace>() {
		@Override
		public ParkingSpace createFromParcel(Parcel in) {
			return new ParkingSpace(in);
		}

		@Override
		public ParkingSpace[] newArray(int size) {
			return new ParkingSpace[size];
		}
	};

	private String id;
	private String kind;
	private Position loc;
	private Area area;
	private List<String> tags;

	/**
	 * The JSON key fee fills this list, while the fee flag read by hasFee lives separately under
	 * the fee key of the infos map.
	 */
	@JsonProperty("fee")
	private List<String> feeInfos;
	private List<String> operationTime;

	private Map<String, String> capacity;

	private CapacityLive capacityLive;

	private AddressInfo address;
	private EMobilInfo emobil;

	@JsonProperty("info")
	private Map<String, String> infos;

	public ParkingSpace() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Lists and maps are read
	 * into fresh collections, so one written as null comes back empty, and a parcelled copy can
	 * then differ from its source under equals.
	 */
	public ParkingSpace(Parcel in) {
		ClassLoader loader = ParkingSpace.class.getClassLoader();
		this.id = in.readString();
		this.kind = in.readString();
		this.loc = in.readParcelable(loader);
		this.area = in.readParcelable(loader);

		this.tags = new ArrayList<String>();
		in.readList(this.tags, loader);
		this.feeInfos = new ArrayList<String>();
		in.readList(this.feeInfos, loader);
		this.operationTime = new ArrayList<String>();
		in.readList(this.operationTime, loader);

		this.capacity = new HashMap<String, String>();
		in.readMap(this.capacity, loader);

		this.capacityLive = in.readParcelable(loader);
		this.address = in.readParcelable(loader);
		this.emobil = in.readParcelable(loader);

		this.infos = new HashMap<String, String>();
		in.readMap(this.infos, loader);
	}

	/**
	 * A case-sensitive match on kind. A null kind gives false here and in isArea and isGarage.
	 */
	public boolean isSpace() {
		return "space".equals(this.kind);
	}

	public boolean isArea() {
		return "area".equals(this.kind);
	}

	public String getId() {
		return id;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getKind() {
		return this.kind;
	}

	@Override
	public Position getLoc() {
		return this.loc;
	}

	public Area getArea() {
		return this.area;
	}

	public Map<String, String> getInfos() {
		return this.infos;
	}

	public Map<String, String> getCapacity() {
		return this.capacity;
	}

	public AddressInfo getAddress() {
		return this.address;
	}

	public CapacityLive getCapacityLive() {
		return this.capacityLive;
	}

	public EMobilInfo getEmobil() {
		return this.emobil;
	}

	public List<String> getFeeInfos() {
		return this.feeInfos;
	}

	public List<String> getOperationTime() {
		return this.operationTime;
	}

	/**
	 * Garage is checked first, so a garage tagged parkandride still gets the garage title.
	 * Anything that is neither a garage nor park-and-ride gets the other title.
	 */
	public int getTitleId() {
		return this.isGarage() ? R.string.parking_space_garage
				: (this.isParkAndRide() ? R.string.parking_space_parkandride
						: R.string.parking_space_other);
	}

	@Override
	public String getMarkerTitle(Context context) {
		return context.getString(this.getTitleId());
	}

	/**
	 * For a garage with live capacity, the free count picks the icon: 0 gives the red one, any
	 * other value below 20 gives the yellow one, and 20 or more gives the plain one. A garage
	 * without live data also gets the plain one. Other places are checked in the order
	 * park-and-ride, emobil, fee, with the last drawable as the fallback.
	 */
	@Override
	public int getMarkerResourceId() {
		if (this.isGarage()) {
			if (this.capacityLive != null) {
				if (this.capacityLive.getFree() == 0) {
					return R.drawable.f_parkinggarage_red;
				} else if (this.capacityLive.getFree() < 20) {
					return R.drawable.f_parkinggarage_yellow;
				}
			}
			return R.drawable.f_parkinggarage;
		} else {
			return this.isParkAndRide() ? R.drawable.f_parkandride
					: (this.isEmobil() ? R.drawable.f_e_bike_charging
							: (this.hasFee() ? R.drawable.f_parking_meter_export
									: R.drawable.f_parking_bicycle_2));
		}
	}

	public boolean isGarage() {
		return "garage".equals(this.kind);
	}

	public boolean isParkAndRide() {
		return this.hasTag("parkandride");
	}

	/**
	 * True whenever an emobil object is present, whatever it contains.
	 */
	public boolean isEmobil() {
		return (this.emobil != null);
	}

	/**
	 * Only the exact string true under the fee key counts. hasFee and hasNoFee are not opposites:
	 * with no infos, no fee key, or a value such as yes, both return false.
	 */
	public boolean hasFee() {
		if (this.infos == null) {
			return false;
		}
		String feeYes = this.infos.get("fee");
		return "true".equals(feeYes);
	}

	public boolean hasNoFee() {
		if (this.infos == null) {
			return false;
		}
		String feeNo = this.infos.get("fee");
		return "false".equals(feeNo);
	}

	/**
	 * A null tag list and an empty one both give false before contains is asked.
	 */
	private boolean hasTag(String tag) {
		return this.tags == null || this.tags.isEmpty() ? false : this.tags.contains(tag);
	}

	/**
	 * Never returns null: a missing infos map, a missing name key or a null value all yield an
	 * empty string.
	 */
	public String getName() {
		String name = "";
		if (this.infos != null && !this.infos.isEmpty() && this.infos.containsKey("name")) {
			name = this.infos.get("name");
			if (name == null) {
				name = "";
			}
		}
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nested objects go through writeParcelable and are rebuilt by the Parcel constructor with
	 * this class's loader, in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.kind);
		dest.writeParcelable(this.loc, flags);
		dest.writeParcelable(this.area, flags);

		dest.writeList(this.tags);
		dest.writeList(this.feeInfos);
		dest.writeList(this.operationTime);

		dest.writeMap(this.capacity);

		dest.writeParcelable(this.capacityLive, flags);
		dest.writeParcelable(this.address, flags);
		dest.writeParcelable(this.emobil, flags);

		dest.writeMap(this.infos);
	}

	/**
	 * Compares all twelve fields, the same set that hashCode mixes in, so equal objects share a
	 * hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ParkingSpace that = (ParkingSpace) o;

		if (this.address != null ? !this.address.equals(that.address) : that.address != null)
			return false;
		if (this.area != null ? !this.area.equals(that.area) : that.area != null) return false;
		if (this.capacity != null ? !this.capacity.equals(that.capacity) : that.capacity != null)
			return false;
		if (this.capacityLive != null ? !this.capacityLive.equals(that.capacityLive) : that.capacityLive != null)
			return false;
		if (this.emobil != null ? !this.emobil.equals(that.emobil) : that.emobil != null)
			return false;
		if (this.feeInfos != null ? !this.feeInfos.equals(that.feeInfos) : that.feeInfos != null)
			return false;
		if (this.id != null ? !this.id.equals(that.id) : that.id != null) return false;
		if (this.infos != null ? !this.infos.equals(that.infos) : that.infos != null) return false;
		if (this.kind != null ? !this.kind.equals(that.kind) : that.kind != null) return false;
		if (this.loc != null ? !this.loc.equals(that.loc) : that.loc != null) return false;
		if (this.operationTime != null ? !this.operationTime.equals(that.operationTime) : that.operationTime != null)
			return false;
		if (this.tags != null ? !this.tags.equals(that.tags) : that.tags != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = this.id != null ? this.id.hashCode() : 0;
		result = 31 * result + (this.kind != null ? this.kind.hashCode() : 0);
		result = 31 * result + (this.loc != null ? this.loc.hashCode() : 0);
		result = 31 * result + (this.area != null ? this.area.hashCode() : 0);
		result = 31 * result + (this.tags != null ? this.tags.hashCode() : 0);
		result = 31 * result + (this.feeInfos != null ? this.feeInfos.hashCode() : 0);
		result = 31 * result + (this.operationTime != null ? this.operationTime.hashCode() : 0);
		result = 31 * result + (this.capacity != null ? this.capacity.hashCode() : 0);
		result = 31 * result + (this.capacityLive != null ? this.capacityLive.hashCode() : 0);
		result = 31 * result + (this.address != null ? this.address.hashCode() : 0);
		result = 31 * result + (this.emobil != null ? this.emobil.hashCode() : 0);
		result = 31 * result + (this.infos != null ? this.infos.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ParkingSpace [id=" + this.id + ", kind=" + this.kind + ", loc=" + this.loc
				+ ", area=" + this.area + ", tags=" + this.tags
				+ ", feeInfos=" + this.feeInfos
				+ ", operationTime=" + this.operationTime
				+ ", capacity=" + this.capacity + ", capacityLive=" + this.capacityLive
				+ ", address=" + this.address + ", emobil=" + this.emobil
				+ ", infos=" + this.infos + "]";
	}

}
