/*
 * Status packet, with type STATUS_MESSAGE, carried with MessagePack. After the type at 0 come uid,
 * app uid, source, target and time at indices 1 to 5, and an optional data string at 6. Equality
 * and hash both use uid alone, so messages with the same uid collapse into one entry in a hash
 * set.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class StatusMessage extends Packet {

    private static final long serialVersionUID = -6119395069189915673L;
    @Index(value = 1)
    private String uid;

    @Index(value = 2)
    private String appuid;

    @Index(value = 3)
    private String sourceUID;

    @Index(value = 4)
    private String targetUID;

    @Index(value = 5)
    private long dateTime;

    /**
     * Marked Optional, so a packet that ends after dateTime decodes with data null.
     */
    @Index(value = 6)
    @Optional
    private String data;

    public StatusMessage() {
        super(STATUS_MESSAGE);
    }

    public StatusMessage(String uid, String appuid, String sourceUID, String targetUID, long dateTime, String data) {
        // Runs the no-argument constructor so the packet type is STATUS_MESSAGE before the fields
        // are set.
        this();
        this.uid = uid;
        this.appuid = appuid;
        this.sourceUID = sourceUID;
        this.targetUID = targetUID;
        this.data = data;
        this.dateTime = dateTime;

    }

    /**
     * Two messages are equal when the runtime classes match and the uids match, with two null uids
     * counting as equal. For example, a status with uid "s1" equals another "s1" that has a
     * different target or time.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() == o.getClass()) {
            StatusMessage tmp = (StatusMessage) o;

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

    public String getSourceUID() {
        return sourceUID;
    }

    public String getTargetUID() {
        return targetUID;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Only uid counts, as in equals. A null uid counts as 0.
     */
    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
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
