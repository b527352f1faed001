package de.lanlerix.backend.dto.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route: its steps, and its distance (meters) and duration (seconds) as the web
 * service gives them, {"text": ..., "value": ...}.
 */
public class Leg implements Parcelable {

    public static final Creator<Leg> CREATOR = new Creator<Leg>() {
        @Override
        public Leg createFromParcel(Parcel in) {
            return new Leg(in);
        }

        @Override
        public Leg[] newArray(int size) {
            return new Leg[size];
        }
    };

    private TextValue distance;
    private TextValue duration;
    private List<Step> steps;

    public Leg() {
    }

    /**
     * Reads in writeToParcel order: distance, duration, steps.
     */
    private Leg(Parcel in) {
        this.distance = (TextValue) in.readSerializable();
        this.duration = (TextValue) in.readSerializable();
        this.steps = new ArrayList<Step>();
        in.readList(this.steps, Leg.class.getClassLoader());
    }

    /**
     * @return the steps, an empty list when there are none
     */
    public List<Step> getSteps() {
        return this.steps == null ? new ArrayList<Step>() : this.steps;
    }

    /**
     * @return the distance in meters, 0 when missing
     */
    long getDistanceValue() {
        return this.distance == null ? 0 : this.distance.value;
    }

    /**
     * @return the duration in seconds, 0 when missing
     */
    long getDurationValue() {
        return this.duration == null ? 0 : this.duration.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.distance);
        dest.writeSerializable(this.duration);
        dest.writeList(this.steps);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Leg.class != o.getClass()) return false;

        Leg that = (Leg) o;

        if (distance != null ? !distance.equals(that.distance) : that.distance != null) return false;
        if (duration != null ? !duration.equals(that.duration) : that.duration != null) return false;
        return steps != null ? steps.equals(that.steps) : that.steps == null;
    }

    @Override
    public int hashCode() {
        int result = distance != null ? distance.hashCode() : 0;
        result = 31 * result + (duration != null ? duration.hashCode() : 0);
        result = 31 * result + (steps != null ? steps.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Leg{" + "distance=" + distance + ", duration=" + duration + ", steps=" + steps + '}';
    }

    /**
     * A distance or duration of the web service: value in meters or seconds, text for display.
     */
    static class TextValue implements Serializable {

        private static final long serialVersionUID = -1353882253978961114L;

        private String text;
        private long value;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || TextValue.class != o.getClass()) return false;

            TextValue that = (TextValue) o;

            if (value != that.value) return false;
            return text != null ? text.equals(that.text) : that.text == null;
        }

        @Override
        public int hashCode() {
            return 31 * (text != null ? text.hashCode() : 0) + (int) (value ^ (value >>> 32));
        }

        @Override
        public String toString() {
            return "{text='" + text + '\'' + ", value=" + value + '}';
        }
    }
}
