/*
 * Models a user's car and turns its stored color into the forms the UI needs: a "#RRGGBB" string
 * and an ARGB int for drawing. setColor drops a leading '#' and getColorWithHashKey adds it back,
 * so the field normally holds only the hex digits. The car travels between components as a
 * Parcelable whose reader and writer follow the same field order. getSummary builds the one-line
 * label from make, model and trim.
 */
package de.lanlerix.backend.dto.user;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's car. color holds the RGB hex value without the leading '#', for example "FF0000";
 * year, emobil and the strings may be null.
 */
public class Vehicle implements Parcelable {

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    private String id;
    private String make;
    private String model;
    private String trim;
    private Integer year;
    /**
     * Hex digits such as "FF0000"; setColor strips the '#', and the color getters add it back when
     * they need it.
     */
    private String color;
    private Boolean emobil;

    public Vehicle() {
    }

    /**
     * Reads in writeToParcel order. The boxed values travel with readValue/writeValue, so null
     * survives.
     */
    private Vehicle(Parcel in) {
        this.id = in.readString();
        this.make = in.readString();
        this.model = in.readString();
        this.trim = in.readString();
        this.year = (Integer) in.readValue(Integer.class.getClassLoader());
        this.color = in.readString();
        this.emobil = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public String getId() {
        return this.id;
    }

    public String getMake() {
        return this.make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTrim() {
        return this.trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public Integer getYear() {
        return this.year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getColor() {
        return this.color;
    }

    /**
     * @param color with or without the leading '#'; it is stored without it
     */
    public void setColor(String color) {
        // Example: "#00FF00" is stored as "00FF00", while "00FF00" and null are stored unchanged.
        this.color = color != null && color.startsWith("#") ? color.substring(1) : color;
    }

    public Boolean getEmobil() {
        return this.emobil;
    }

    public void setEmobil(Boolean emobil) {
        this.emobil = emobil;
    }

    /**
     * @return the color as "#RRGGBB", or null when there is none
     */
    public String getColorWithHashKey() {
        if (this.color == null) {
            return null;
        }
        // Still checks for '#' because the field can be set without setColor, for example by the
        // Parcel constructor, which stores whatever string was parceled.
        return this.color.startsWith("#") ? this.color : "#" + this.color;
    }

    /**
     * @return the color as an ARGB int, or Color.TRANSPARENT when it is missing or unreadable
     */
    public int getColorValue() {
        String hashColor = getColorWithHashKey();
        if (hashColor != null) {
            try {
                // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException on anything else, such as "#12345"; "#FF0000" gives
                // 0xFFFF0000.
                return Color.parseColor(hashColor);
            } catch (IllegalArgumentException e) {
                // unknown color: shown as transparent
            }
        }
        // Reached for a null color as well as an unparsable one, so callers never get an exception
        // from this method.
        return Color.TRANSPARENT;
    }

    /**
     * One line for marker titles and dialogs: make, model and trim, for example "VW Golf GTI".
     */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        // Skips null and empty parts and puts a single space only between kept parts: make "VW",
        // model null and trim "GTI" give "VW GTI", and three missing parts give "".
        for (String part : new String[]{this.make, this.model, this.trim}) {
            if (part != null && part.length() > 0) {
                if (summary.length() > 0) {
                    summary.append(' ');
                }
                summary.append(part);
            }
        }
        return summary.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.make);
        dest.writeString(this.model);
        dest.writeString(this.trim);
        dest.writeValue(this.year);
        dest.writeString(this.color);
        dest.writeValue(this.emobil);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares every field, so the same id with a different color counts as a different
        // vehicle; User.setVehicle matches by id only, not by equals.
        if (o == null || Vehicle.class != o.getClass()) return false;

        Vehicle that = (Vehicle) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (make != null ? !make.equals(that.make) : that.make != null) return false;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        if (trim != null ? !trim.equals(that.trim) : that.trim != null) return false;
        if (year != null ? !year.equals(that.year) : that.year != null) return false;
        if (color != null ? !color.equals(that.color) : that.color != null) return false;
        return emobil != null ? emobil.equals(that.emobil) : that.emobil == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (make != null ? make.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (trim != null ? trim.hashCode() : 0);
        result = 31 * result + (year != null ? year.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (emobil != null ? emobil.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Vehicle{" + "id='" + id + '\'' + ", make='" + make + '\'' + ", model='" + model + '\''
               + ", trim='" + trim + '\'' + ", year=" + year + ", color='" + color + '\''
               + ", emobil=" + emobil + '}';
    }
}
