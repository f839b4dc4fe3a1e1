/*
 * Chat message, with packet type CHAT_MESSAGE, serialized with MessagePack. It adds an attachment
 * ID at array index 10, after the fields MessageBuffer occupies at indices 1 to 9. Both
 * constructors set the packet type to chat.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * chat message buffer that carries an attachment id
 */
@Message
public final class DataMessageBuffer extends MessageBuffer {

    private static final long serialVersionUID = 1711343623425786149L;
    @Index(value = 10)
    @Optional
    private String attachmentId;

    public DataMessageBuffer() {
        setPacketType(CHAT_MESSAGE);
    }

    public DataMessageBuffer(int id, String msgItemId, String uid, String toClientId, String body,
                             String creator, String from, int delivery, String attachmentId) {
        setPacketType(CHAT_MESSAGE);
        setMsgItemId(msgItemId);
        setUid(uid);
        setToClientId(toClientId);
        setBody(body);
        setCreator(creator);
        setFrom(from);
        setDelivery(delivery);
        setAttachmentId(attachmentId);
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    @Override
    public String toString() {
        return "DataMessageBuffer ID: " + getUid();
    }
}
