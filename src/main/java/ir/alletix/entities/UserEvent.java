/*
 * User event passed as a Parcelable. writeToParcel writes time first, then uuid, source, channel
 * and data, and readFromParcel reads them back in that same order. A field added to one method
 * must be added to the other at the same position.
 */
package ir.alletix.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class UserEvent implements Parcelable {

    public String channel;
    public String data;
    public String source;
    public long   time;
    public String uuid;

    public UserEvent() {
    }

    public UserEvent(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel src) {
        this.time = src.readLong();
        this.uuid = src.readString();
        this.source = src.readString();
        this.channel = src.readString();
        this.data = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        dest.writeString(this.uuid);
        dest.writeString(this.source);
        dest.writeString(this.channel);
        dest.writeString(this.data);
    }
}
