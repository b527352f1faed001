/*
 * Carries a message key and its message text between Android components by flattening both strings
 * into a Parcel and rebuilding them through CREATOR. equals and hashCode compare both fields and
 * treat nulls as ordinary values.
 */
package de.lanlerix.backend.dto.lot;

import android.os.Parcel;
import android.os.Parcelable;

public class DealSummary implements Parcelable {

    /**
     * The Android framework uses this to rebuild instances, and createFromParcel hands the parcel
     * to the reading constructor.
     */
    public static final Creator<DealSummary> CREATOR = new Creator<DealSummary>() {
        @Override
        public DealSummary createFromParcel(Parcel in) {
            return new DealSummary(in);
        }

        @Override
        public DealSummary[] newArray(int size) {
            return new DealSummary[size];
        }
    };
    private String messageKey;
    private String message;

    public DealSummary() {
    }

    /**
     * Reads messageKey and then message, the same order writeToParcel writes them, so swapping
     * either side would swap the two fields after a round trip.
     */
    public DealSummary(Parcel in) {
        this.messageKey = in.readString();
        this.message = in.readString();
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.messageKey);
        dest.writeString(this.message);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || DealSummary.class != o.getClass()) {
            result = false;
        } else {

            DealSummary that = (DealSummary) o;

            // Two null messages count as equal, while a null and a non-null message do not. The
            // same rule then decides on messageKey.
            if (message != null ? !message.equals(that.message) : that.message != null) {
                result = false;
            } else {
                result = !(messageKey != null ? !messageKey.equals(that.messageKey)
                        : that.messageKey != null);
            }

        }

        return result;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, so an instance with both fields null hashes to 0. Objects
        // that are equal under equals get the same value.
        return (messageKey != null ? messageKey.hashCode() : 0) * 31
               + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DealSummary [messageKey=" + this.messageKey + ", message="
               + this.message + "]";
    }
}
