/*
 * Event packet for presence and for channel joins and leaves, sent with MessagePack under packet
 * type EVENT_ALLETIX. Fields are written as an array in index order. The packet type sits at 0
 * from Packet, then come event code, uid, app uid, source, target and time at 1 to 6, with an
 * optional data string at 7. Identity rests on uid alone.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Ignore;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class EventSource extends Packet {

    private static final long serialVersionUID = -9112834888597603746L;

    /**
     * Marked Ignore, so MessagePack does not write these code constants into the packet; they are
     * values for the eventcode field.
     */
    @Ignore
    public static final byte EVENT_PRESENCE     = 1;

    @Ignore
    public static final byte EVENT_CHANNEL_JOIN = 2;

    @Ignore
    public static final byte EVENT_CHANNEL_LEAVE = 3;

    @Index(value = 1)
    private byte eventcode;

    @Index(value = 2)
    private String uid;

    @Index(value = 3)
    private String appuid;

    @Index(value = 4)
    private String sourceUID;

    @Index(value = 5)
    private String targetUID;

    @Index(value = 6)
    private long dateTime;

    @Index(value = 7)
    @Optional
    private String data;

    /**
     * Sets the packet type to EVENT_ALLETIX (3).
     */
    public EventSource() {
        super(EVENT_ALLETIX);
    }

    public EventSource(byte eventcode, String uid, String appuid, String sourceUID, String targetUID, long dateTime, String data) {
        // Runs the no-argument constructor first so the packet type is set before the fields are
        // filled.
        this();
        this.eventcode = eventcode;
        this.uid = uid;
        this.appuid = appuid;
        this.sourceUID = sourceUID;
        this.targetUID = targetUID;
        this.data = data;
        this.dateTime = dateTime;

    }

    /**
     * Two events are equal when they have the same runtime class and equal uids, or both uids are
     * null. Event code, times and data are ignored, so a join and a leave with the same uid
     * compare equal. A subclass instance never equals a plain EventSource.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() == o.getClass()) {
            EventSource tmp = (EventSource) o;

            if (this.uid == null) {
                if (tmp.uid == null) {
                    return true;
                } else {
                    return false;
                }
            } else if (!this.uid.equals(tmp.uid)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getAppuid() {
        return appuid;
    }

    public String getData() {
        return data;
    }

    public long getDateTime() {
        return dateTime;
    }

    public byte getEventcode() {
        return eventcode;
    }

    public String getSourceUID() {
        return sourceUID;
    }

    public String getTargetUID() {
        return targetUID;
    }

    public String getUid() {
        return uid;
    }

    public void setAppuid(String appuid) {
        this.appuid = appuid;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setEventcode(byte eventcode) {
        this.eventcode = eventcode;
    }

    public void setSourceUID(String sourceUID) {
        this.sourceUID = sourceUID;
    }

    public void setTargetUID(String targetUID) {
        this.targetUID = targetUID;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
