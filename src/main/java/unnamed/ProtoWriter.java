package unnamed;

import java.io.IOException;

import org.msgpack.core.MessagePacker;

/**
 * Writes packets onto a stream in ProtoSerializer's form; the bytes reach the stream on flush.
 */
public class ProtoWriter {

    private final ProtoSerializer serializer;
    private final MessagePacker packer;

    ProtoWriter(ProtoSerializer serializer, MessagePacker packer) {
        this.serializer = serializer;
        this.packer = packer;
    }

    public void write(Object obj) throws IOException {
        serializer.pack(packer, obj);
    }

    public void flush() throws IOException {
        packer.flush();
    }
}
