/*
 * Push message packet, with type PUSH_MESSAGE, that adds a title, time to live, expiry and
 * metadata string to MessageBuffer at MessagePack indices 10 to 13. Title has no Optional mark.
 * The other three are Optional and fall back to 0 or null when absent.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * class that has a message body
 */

@Message
public final class PushMessageBuffer extends MessageBuffer {

    private static final long serialVersionUID = 2273643127665509903L;
    @Index(value = 10)
    private String title;

    /**
     * time to live
     */
    @Index(value = 11)
    @Optional
    private long ttl;

    @Index(value = 12)
    @Optional
    private long expired;

    @Index(value = 13)
    @Optional
    private String metadata;

    public PushMessageBuffer() {
        setPacketType(PUSH_MESSAGE);
    }

    public PushMessageBuffer(String msgItemId, String uid, String toClientId, String title, String body,
                             String creator, String from, int delivery, long ttl, long expired, String metadata) {
        setPacketType(PUSH_MESSAGE);
        setMsgItemId(msgItemId);
        setUid(uid);
        setToClientId(toClientId);
        this.title = title;
        setBody(body);
        setCreator(creator);
        setFrom(from);
        setDelivery(delivery);
        // Stored as given; nothing here compares ttl with expired or checks either against the
        // timestamp.
        this.ttl = ttl;
        this.expired = expired;
        this.metadata = metadata;
    }

    public long getExpired() {
        return expired;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getTitle() {
        return title;
    }

    public long getTtl() {
        return ttl;
    }

    /**
     * Stored as an unparsed string and written as is.
     */
    public void setMetadata(String metadataJson) {
        this.metadata = metadataJson;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "PushMessageBuffer ID: " + getUid();
    }
}
