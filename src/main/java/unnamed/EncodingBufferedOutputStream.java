/*
 * Buffers bytes for an output stream and adds writeText. That method encodes a whole string with
 * the given encoder, writes the encoded bytes and returns the stream so calls can be chained.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

public class EncodingBufferedOutputStream extends BufferedOutputStream {

    private CharsetEncoder encoder;

    public EncodingBufferedOutputStream(OutputStream out, CharsetEncoder encoder) {
        super(out);
        this.encoder = encoder;
    }

    public EncodingBufferedOutputStream writeText(String text) throws IOException {
        ByteBuffer buf = encoder.encode(CharBuffer.wrap(text));
        super.write(buf.array(), 0, buf.limit());
        return this;
    }
}
