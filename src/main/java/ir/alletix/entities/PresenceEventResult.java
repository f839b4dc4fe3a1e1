/*
 * Parcelable result for one presence event. The constructor sets the event name, user metadata,
 * uuid and timestamp, and the getters return them. The timestamp is a boxed Long and may be null,
 * so unboxing a null from getTimestamp throws NullPointerException.
 */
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
     * Filled from an EventSource: its event code, data, source's uid and time.
     */
    public PresenceEventResult(String event, Object userMetadata, String uuid, Long timestamp) {
        this.event = event;
        this.userMetadata = userMetadata;
        this.uuid = uuid;
        this.timestamp = timestamp;
    }

    public String getEvent() {
        return event;
    }

    public Object getUserMetadata() {
        return userMetadata;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
