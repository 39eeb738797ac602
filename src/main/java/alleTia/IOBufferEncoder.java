/*
 * Frames an outgoing java.nio ByteBuffer by writing its length as a 4-byte int before it, the form
 * IOBufferDecoder reads back.
 */
package alleTia;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class IOBufferEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession ios, Object message, ProtocolEncoderOutput out) throws Exception {
        ByteBuffer in = (ByteBuffer) message;
        // limit() is taken as the length, so callers pass flipped buffers starting at position 0;
        // an 8-byte message becomes a 12-byte frame.
        int length = in.limit();
        IoBuffer buffer = IoBuffer.allocate(length + 4);
        buffer.putInt(length);
        buffer.put(in);
        // Flips the frame so it can be read from the start.
        buffer.flip();
        out.write(buffer);
    }
}
