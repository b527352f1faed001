/*
 * Holds a free-text info push with title, ticker and message, which GcmIntentService2 fills from
 * the GCM extras and saves to preferences before showing it. It is Parcelable so it can travel in
 * Android parcels, for instance inside ListOfMessages, and it compares and hashes by value over
 * all three fields.
 */
package de.lanlerix.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoMessage implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static Parcelable.Creator<InfoMessage> CREATOR = new Creator<InfoMessage>() {

        @Override
        public InfoMessage createFromParcel(final Parcel source) {
            return new InfoMessage(source);
        }

        @Override
        public InfoMessage[] newArray(final int size) {
            return new InfoMessage[size];
        }
    };

    private String title;

    private String ticker;

    private String message;

    public InfoMessage() {
    }

    /**
     * Reads the fields in the order title, ticker, message, which writeToParcel must keep;
     * changing the order on one side only would swap field contents.
     */
    private InfoMessage(final Parcel in) {
        this.title = in.readString();
        this.ticker = in.readString();
        this.message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.title);
        dest.writeString(this.ticker);
        dest.writeString(this.message);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final InfoMessage that = (InfoMessage) o;

        // Each field is compared null-safely, so two messages with all three fields null are
        // equal.
        if (!(null == this.message ? that.message == null : this.message.equals(that.message))) return false;
        if (!(null == this.ticker ? that.ticker == null : this.ticker.equals(that.ticker))) return false;
        if (!(null == this.title ? that.title == null : this.title.equals(that.title))) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, each null counting as 0, combined with factor 31, so
        // equal messages hash equally; all fields null gives 0.
        int result = null != this.title ? this.title.hashCode() : 0;
        result = 31 * result + (null != this.ticker ? this.ticker.hashCode() : 0);
        result = 31 * result + (null != this.message ? this.message.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("InfoMessage");
        sb.append("{title='").append(title).append('\'');
        sb.append(", ticker='").append(ticker).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
