package ir.alletix.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class PresenceEventResult implements Parcelable {

    private String channel;
    private String event;
    private String subscription;
    private String uuid;
    private Long timestamp;
    private Long timetoken;
    private Integer occupancy;
    private Object userMetadata;

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
