package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ir.alletix.entities.DataMessageBuffer;
import ir.alletix.entities.EventSource;
import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.MessageBuffer;
import ir.alletix.entities.Packet;
import ir.alletix.entities.PushMessageBuffer;
import ir.alletix.entities.StatusMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

/**
 * Under Robolectric: msgpack looks at android.os.Build when it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtoSerializerTest {

    private final ProtoSerializer serializer = new ProtoSerializer();

    @Test
    public void everyPacketComesBackFieldByFieldAndReadsAsPacketWithItsType() throws Exception {
        MessageAcks acks = new MessageAcks();
        acks.addPacket(new MessageAckPacket("m1", "u1", "app", "g1", 1));
        acks.addPacket(new MessageAckPacket("m2", "u2", "app", null, 2));
        DataMessageBuffer data = new DataMessageBuffer(0, "item", "uid", "to", "body", "me", "me", 1, "att");
        data.setTopic("/to/app");
        data.setTimestamp(42L);
        Object[][] packets = {
                {new PushMessageBuffer("item", "uid", "to", "title", "body", "c", "f", 1, 60L, 99L, "{\"showtype\":2}"), 1},
                {data, 2},
                {new EventSource(EventSource.EVENT_CHANNEL_JOIN, "e", "app", "src", "dst", 7L, "d"), 3},
                {new StatusMessage("s", "app", "src", "dst", 8L, null), 4},
                {acks, 0},
        };
        for (Object[] row : packets) {
            byte[] bytes = serializer.serialize(row[0]);
            assertFieldsEqual(row[0], serializer.deserialize(bytes, row[0].getClass()));
            assertEquals(row[1], serializer.deserialize(bytes, Packet.class).getPacketType());
        }
    }

    @Test
    public void writerFlushesTheSameBytesOntoItsStream() throws Exception {
        StatusMessage status = new StatusMessage("s", "app", "src", "dst", 8L, "d");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtoWriter writer = serializer.newWriter(out);
        writer.write(status);
        writer.flush();
        assertEquals(new String(serializer.serialize(status), "ISO-8859-1"), out.toString("ISO-8859-1"));
    }

    @Test
    public void missingFieldsKeepTheirDefaultOnlyWhenOptional() throws Exception {
        MessageBufferPacker withoutData = MessagePack.newDefaultBufferPacker();
        withoutData.packArrayHeader(6).packByte((byte) 4).packString("s").packString("app").packString("src")
                .packString("dst").packLong(8L);
        StatusMessage status = serializer.deserialize(withoutData.toByteArray(), StatusMessage.class);
        assertNull(status.getData());
        assertEquals(8L, status.getDateTime());

        MessageBufferPacker withoutTime = MessagePack.newDefaultBufferPacker();
        withoutTime.packArrayHeader(5).packByte((byte) 4).packString("s").packString("app").packString("src")
                .packString("dst");
        assertThrows(IOException.class, () -> serializer.deserialize(withoutTime.toByteArray(), StatusMessage.class));
    }

    @Test
    public void ignoredFieldsAreNotWritten() throws Exception {
        MessageBuffer buffer = new MessageBuffer();
        buffer.setClusterMessage(true);
        buffer.setOfflineMessage(true);
        byte[] bytes = serializer.serialize(buffer);
        assertEquals(10, MessagePack.newDefaultUnpacker(bytes).unpackArrayHeader());
        MessageBuffer back = serializer.deserialize(bytes, MessageBuffer.class);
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
        assertEquals(2, new HashSet<>(packets).size());
    }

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
