/*
 * Batches several acknowledgements into one MessagePack packet, with the list at index 1 after the
 * packet type. The constructor starts the list empty so addPacket can append without a null check.
 */
package ir.alletix.entities;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessageAcks extends Packet {

    @Index(value = 1)
    private List<MessageAckPacket> packets;

    public MessageAcks() {
        packets = new ArrayList<>();
    }

    public void addPacket(MessageAckPacket ackPacket) {
        packets.add(ackPacket);
    }

    public List<MessageAckPacket> getPackets() {
        return packets;
    }

    public void setPackets(List<MessageAckPacket> packets) {
        this.packets = packets;
    }
}
