/*
 * Checks the packets' MessagePack form. Each packet type must come back with every field equal,
 * and must read as the base Packet with its expected type byte. Required and optional fields are
 * checked with hand-built arrays, and ignored flags must not be written. Equality by uid is
 * checked through a HashSet.
 */
package ir.alletix.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.packer.BufferPacker;

/**
 * The packets' wire form, as NCenter's MessagePack writes and reads it.
 */
public class PacketTest {

    private final MessagePack serializer = new MessagePack();

    @Test
    public void everyPacketComesBackFieldByFieldAndReadsAsPacketWithItsType() throws Exception {
        MessageAcks acks = new MessageAcks();
        acks.addPacket(new MessageAckPacket("m1", "u1", "app", "g1", 1));
        acks.addPacket(new MessageAckPacket("m2", "u2", "app", null, 2));
        DataMessageBuffer data = new DataMessageBuffer(0, "item", "uid", "to", "body", "me", "me", 1, "att");
        data.setTopic("/to/app");
        data.setTimestamp(42L);
        // Each row pairs a packet with the type byte expected when its bytes are read as Packet:
        // push 1, data 2, event 3, status 4, acks 0.
        Object[][] packets = {
                {new PushMessageBuffer("item", "uid", "to", "title", "body", "c", "f", 1, 60L, 99L, "{\"showtype\":2}"), 1},
                {data, 2},
                {new EventSource(EventSource.EVENT_CHANNEL_JOIN, "e", "app", "src", "dst", 7L, "d"), 3},
                {new StatusMessage("s", "app", "src", "dst", 8L, null), 4},
                {acks, 0},
        };
        for (Object[] row : packets) {
            byte[] bytes = serializer.write(row[0]);
            assertFieldsEqual(row[0], serializer.read(bytes, row[0].getClass()));
            assertEquals(row[1], serializer.read(bytes, Packet.class).getPacketType());
        }
    }

    @Test
    public void missingFieldsKeepTheirDefaultOnlyWhenOptional() throws Exception {
        BufferPacker withoutData = serializer.createBufferPacker();
        // Six elements, from type byte 4 through the time 8, with data left out: the read gives
        // null data and time 8.
        withoutData.writeArrayBegin(6).write((byte) 4).write("s").write("app").write("src").write("dst").write(8L)
                .writeArrayEnd();
        StatusMessage status = serializer.read(withoutData.toByteArray(), StatusMessage.class);
        assertNull(status.getData());
        assertEquals(8L, status.getDateTime());

        BufferPacker withoutTime = serializer.createBufferPacker();
        withoutTime.writeArrayBegin(5).write((byte) 4).write("s").write("app").write("src").write("dst").writeArrayEnd();
        // With the time left out as well, the read throws, so the time is required.
        assertThrows(MessageTypeException.class, () -> serializer.read(withoutTime.toByteArray(), StatusMessage.class));
    }

    @Test
    public void ignoredFieldsAreNotWritten() throws Exception {
        MessageBuffer buffer = new MessageBuffer();
        buffer.setClusterMessage(true);
        buffer.setOfflineMessage(true);
        byte[] bytes = serializer.write(buffer);
        // Writes a 10-element array; the cluster and offline flags set above come back false
        // because they are not written.
        assertEquals(10, serializer.createBufferUnpacker(bytes).readArrayBegin());
        MessageBuffer back = serializer.read(bytes, MessageBuffer.class);
        assertFalse(back.isClusterMessage());
        assertFalse(back.isOfflineMessage());
    }

    /** Packets equal by uid count once in a hash set, whatever their other fields. */
    @Test
    public void packetsWithTheSameUidAreOneInAHashSet() {
        List<Object> packets = List.of(
                new DataMessageBuffer(0, "item1", "uid", "to1", "body", "me", "me", 1, null),
                new DataMessageBuffer(0, "item2", "uid", "to2", "body", "me", "me", 1, null),
                new StatusMessage("s", "app", "src", "dst", 8L, "d"),
                new StatusMessage("s", "app", "src", "dst", 9L, "e"));
        // The two data buffers share "uid" and the two statuses share "s", so four packets make
        // two entries.
        assertEquals(2, new HashSet<>(packets).size());
    }

    /**
     * Walks the class and its superclasses up to Object and compares every non-static field by
     * name. Lists are compared by size and then element by element through this same method, so
     * elements such as MessageAckPacket are compared field by field.
     */
    private static void assertFieldsEqual(Object expected, Object actual) throws IllegalAccessException {
        assertEquals(expected.getClass(), actual.getClass());
        for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object want = field.get(expected);
                Object got = field.get(actual);
                if (want instanceof List) {
                    assertEquals(((List<?>) want).size(), ((List<?>) got).size());
                    for (int i = 0; i < ((List<?>) want).size(); i++) {
                        assertFieldsEqual(((List<?>) want).get(i), ((List<?>) got).get(i));
                    }
                } else {
                    assertEquals(field.getName(), want, got);
                }
            }
        }
    }
}
