/*
 * Base message packet for push and chat messages, serialized with MessagePack at indices 1 to 9
 * after Packet's type at 0; subclasses add their own fields from index 10. The clusterMessage and
 * offlineMessage flags are marked Ignore, so they exist only in memory. equals and hashCode both
 * use uid alone, so a buffer can serve as a set or map key by message ID.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Ignore;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class MessageBuffer extends Packet {

    private static final long serialVersionUID = 8887450663666795235L;
    @Index(value = 1)
    private String msgItemId;
    @Index(value = 2)
    private String uid;
    @Index(value = 3)
    private String body;
    @Index(value = 4)
    private String creator;
    @Index(value = 5)
    private int delivery;
    @Index(value = 6)
    private String from;
    @Index(value = 7)
    private String toClientId;
    @Index(value = 8)
    private String topic;
    /**
     * Marked Optional with a default of 0, so a packet without this element decodes with timestamp
     * 0.
     */
    @Index(value = 9)
    @Optional
    private long timestamp = 0;
    /**
     * Not serialized; it is false after construction until setClusterMessage changes it.
     */
    @Ignore
    private boolean clusterMessage;
    /**
     * Also kept only in memory and changed through setOfflineMessage.
     */
    @Ignore
    private boolean offlineMessage;

    public MessageBuffer() {
        clusterMessage = false;
        offlineMessage = false;
    }

    /**
     * Two buffers are equal when they have the same runtime class and equal uids, with two null
     * uids counting as equal; body, sender and flags are ignored. Because getClass is compared, a
     * DataMessageBuffer and a PushMessageBuffer with uid "m1" are not equal, while two
     * PushMessageBuffers with uid "m1" are.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() == o.getClass()) {
            MessageBuffer tmp = (MessageBuffer) o;
            if (uid == null) {
                if (tmp.uid == null) {
                    return true;
                } else {
                    return false;
                }
            } else if (!uid.equals(tmp.uid)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getBody() {
        return body;
    }

    public String getCreator() {
        return creator;
    }

    public int getDelivery() {
        return delivery;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgItemId() {
        return msgItemId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToClientId() {
        return toClientId;
    }

    public String getTopic() {
        return topic;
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

    public boolean isClusterMessage() {
        return clusterMessage;
    }

    public boolean isOfflineMessage() {
        return offlineMessage;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setClusterMessage(boolean isIt) {
        clusterMessage = isIt;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDelivery(int delivery) {
        this.delivery = delivery;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMsgItemId(String msgItemId) {
        this.msgItemId = msgItemId;
    }

    public void setOfflineMessage(boolean isIt) {
        offlineMessage = isIt;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToClientId(String toClientId) {
        this.toClientId = toClientId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "MessageBuffer ID: " + uid;
    }
}
