/*
 * Pairs a lot id with a message id as a Parcelable value object that compares and hashes by both
 * strings. Parceling writes and reads lotId, then messageId, and both sides must keep that order.
 */
package de.lanlerix.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageForLotData implements Parcelable {

    /**
     * Parcelable creator that delegates to the private Parcel constructor.
     */
    public static Parcelable.Creator<MessageForLotData> CREATOR = new Creator<MessageForLotData>() {

        @Override
        public MessageForLotData createFromParcel(final Parcel source) {
            return new MessageForLotData(source);
        }

        @Override
        public MessageForLotData[] newArray(final int size) {
            return new MessageForLotData[size];
        }
    };

    private String lotId;
    private String messageId;

    public MessageForLotData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.lotId);
        dest.writeString(this.messageId);
    }

    /**
     * Reads in the same order writeToParcel writes: lotId first, then messageId.
     */
    private MessageForLotData(final Parcel in) {
        this.lotId = in.readString();
        this.messageId = in.readString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Compares the exact class, so a subclass instance never equals a plain one.
        if (o == null || MessageForLotData.class != o.getClass()) return false;

        final MessageForLotData that = (MessageForLotData) o;

        // Null-safe comparison: two nulls match, while a null and a value do not.
        if (null == this.lotId) {
            if (null != that.lotId) {
                return false;
            }
        } else if (!this.lotId.equals(that.lotId)) {
            return false;
        }

        if (null == this.messageId) {
            if (null != that.messageId) {
                return false;
            }
        } else if (!this.messageId.equals(that.messageId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hash mirrors equals over both fields with null counting as 0; both null gives 0.
        int result = null != this.lotId ? this.lotId.hashCode() : 0;
        result = 31 * result + (null != this.messageId ? this.messageId.hashCode() : 0);
        return result;
    }

    public String getLotId() {
        return this.lotId;
    }

    public void setLotId(final String lotId) {
        this.lotId = lotId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MessageForLotData");
        sb.append("{lotId='").append(this.lotId).append('\'');
        sb.append(", messageId='").append(this.messageId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
