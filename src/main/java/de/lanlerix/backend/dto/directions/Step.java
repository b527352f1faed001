package de.lanlerix.backend.dto.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a leg: its instruction as the web service gives it (HTML, key "html_instructions")
 * and its path as an encoded polyline ({"points": ...}), decoded on first use.
 */
public class Step implements Parcelable {

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    @JsonProperty("html_instructions")
    private String htmlInstructions;

    private EncodedPath polyline;

    /**
     * Decoded from polyline; transient, so Jackson and Java serialization leave it out.
     */
    private transient List<LatLng> points;

    public Step() {
    }

    /**
     * Reads in writeToParcel order: htmlInstructions, polyline.
     */
    private Step(Parcel in) {
        this.htmlInstructions = in.readString();
        this.polyline = (EncodedPath) in.readSerializable();
    }

    public String getHtmlInstructions() {
        return this.htmlInstructions;
    }

    /**
     * @return the points of the step's path, an empty list when it has none
     */
    public List<LatLng> getPoints() {
        if (this.points == null) {
            if (this.polyline == null || this.polyline.points == null) {
                this.points = new ArrayList<LatLng>();
            } else {
                this.points = PolyUtil.decode(this.polyline.points);
            }
        }
        return this.points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.htmlInstructions);
        dest.writeSerializable(this.polyline);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Step.class != o.getClass()) return false;

        Step that = (Step) o;

        if (htmlInstructions != null ? !htmlInstructions.equals(that.htmlInstructions) : that.htmlInstructions != null)
            return false;
        return polyline != null ? polyline.equals(that.polyline) : that.polyline == null;
    }

    @Override
    public int hashCode() {
        int result = htmlInstructions != null ? htmlInstructions.hashCode() : 0;
        result = 31 * result + (polyline != null ? polyline.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Step{" + "htmlInstructions='" + htmlInstructions + '\'' + ", polyline=" + polyline + '}';
    }

    /**
     * The web service's polyline object; points is the encoded path.
     */
    static class EncodedPath implements Serializable {

        private static final long serialVersionUID = -1353882253978961114L;

        private String points;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || EncodedPath.class != o.getClass()) return false;

            EncodedPath that = (EncodedPath) o;

            return points != null ? points.equals(that.points) : that.points == null;
        }

        @Override
        public int hashCode() {
            return points != null ? points.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "{points='" + points + '\'' + '}';
        }
    }
}
