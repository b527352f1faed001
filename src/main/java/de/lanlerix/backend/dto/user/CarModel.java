package de.lanlerix.backend.dto.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One trim and model year of a car model from the car catalogue. A missing trim counts as "".
 */
public class CarModel implements Parcelable {

    public static final Creator<CarModel> CREATOR = new Creator<CarModel>() {
        @Override
        public CarModel createFromParcel(Parcel in) {
            return new CarModel(in);
        }

        @Override
        public CarModel[] newArray(int size) {
            return new CarModel[size];
        }
    };

    private String make;
    private String model;
    private String trim;
    private Integer year;
    private Boolean emobil;

    public CarModel() {
    }

    /**
     * Reads in writeToParcel order: make, model, trim, year, emobil.
     */
    private CarModel(Parcel in) {
        this.make = in.readString();
        this.model = in.readString();
        this.trim = in.readString();
        this.year = (Integer) in.readValue(Integer.class.getClassLoader());
        this.emobil = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * @return the trim, "" when the model has none (the trim picker matches it against "")
     */
    public String getTrim() {
        return this.trim == null ? "" : this.trim;
    }

    public Integer getYear() {
        return this.year;
    }

    /**
     * True when make, model, trim (null counting as "") and year all match.
     */
    public boolean fits(String make, String model, String trim, int year) {
        return TextUtils.equals(this.make, make) && TextUtils.equals(this.model, model)
               && getTrim().equals(trim == null ? "" : trim)
               && this.year != null && this.year == year;
    }

    /**
     * Copies the model data and the color ("#RRGGBB") into the vehicle.
     */
    public void fillVehicle(Vehicle vehicle, String color) {
        vehicle.setMake(this.make);
        vehicle.setModel(this.model);
        vehicle.setTrim(this.trim);
        vehicle.setYear(this.year);
        vehicle.setEmobil(this.emobil);
        vehicle.setColor(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.make);
        dest.writeString(this.model);
        dest.writeString(this.trim);
        dest.writeValue(this.year);
        dest.writeValue(this.emobil);
    }

    @Override
    public String toString() {
        return "CarModel{" + "make='" + make + '\'' + ", model='" + model + '\'' + ", trim='" + trim + '\''
               + ", year=" + year + ", emobil=" + emobil + '}';
    }
}
