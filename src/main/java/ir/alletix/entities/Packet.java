/*
 * Root of the MessagePack packet types. It holds a one-byte type code at array index 0, which the
 * typed subclasses set in their constructors to one of the four constants.
 */
package ir.alletix.entities;

import java.io.Serializable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class Packet implements Serializable {

    public static final byte PUSH_MESSAGE   = 1;
    public static final byte EVENT_ALLETIX    = 3;
    public static final byte CHAT_MESSAGE   = 2;
    public static final byte STATUS_MESSAGE = 4;
    private static final long serialVersionUID = 4691637649663789756L;
    /**
     * the type of packet
     */
    @Index(value = 0)
    private byte packetType;

    public Packet() {
    }

    public Packet(byte packetType) {
        this.packetType = packetType;
    }

    /**
     * The byte is widened to int, so the values 1 to 4 come back unchanged.
     */
    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(byte packetType) {
        this.packetType = packetType;
    }
}
