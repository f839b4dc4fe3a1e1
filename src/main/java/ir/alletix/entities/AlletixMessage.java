/*
 * Message entity that crosses process boundaries as a Parcelable. writeToParcel and readFromParcel
 * share the fixed order uuid, session, receiver, data, timetoken. sender appears in neither, so it
 * comes back null.
 */
package ir.alletix.entities;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.AlletixMessageCreator;

public final class AlletixMessage implements Parcelable {

    public static final Creator CREATOR = new AlletixMessageCreator();

    public String          data;
    public String          receiver;
    public String          sender;
    public String          session;
    public long            timetoken;
    public String          uuid;

    public AlletixMessage() {
        this.timetoken = 0;
    }

    private AlletixMessage(Parcel in) {
        this.timetoken = 0;
        readFromParcel(in);
    }

    /**
     * Delegates to the private parcel constructor, so the new object is built only from what the
     * parcel holds.
     */
    public AlletixMessage(Parcel in, AlletixMessage message) {
        this(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes, with the long last.
     */
    public void readFromParcel(Parcel src) {
        this.uuid = src.readString();
        this.session = src.readString();
        this.receiver = src.readString();
        this.data = src.readString();
        this.timetoken = src.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.session);
        dest.writeString(this.receiver);
        dest.writeString(this.data);
        dest.writeLong(this.timetoken);
    }
}
