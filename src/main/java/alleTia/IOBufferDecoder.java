/*
 * Splits the accumulated byte stream into frames, each a 4-byte length followed by that many
 * bytes, and emits each body as a slice.
 */
package alleTia;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class IOBufferDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        int pos = in.position();
        // Returns false until the prefix and the whole body have arrived, so the base class keeps
        // the bytes and waits; true makes it try another frame.
        if (in.prefixedDataAvailable(4)) {
            int length = in.getInt();
            out.write(in.getSlice(length));
            // Moves past the frame from the saved start: an 8-byte body moves the position from
            // pos to pos+12.
            in.position(pos + 4 + length);
            return true;
        } else
            return false;
    }
}
