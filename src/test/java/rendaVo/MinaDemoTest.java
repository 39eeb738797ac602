/*
 * Starts the demo server through MinaServerMain.main and talks to it on port 9123 with a
 * TcpClient, counting the frames the client receives. The server must send one greeting and then
 * answer each frame, so 10 frames bring the count to 11 and the published frame to 12. The waits
 * share a 5 s deadline, which is reset once before the published frame.
 */
package rendaVo;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import alleTia.SessionEvent;
import alleTia.SessionEventListener;
import simpleMinaClient.TcpClient;

/**
 * The demo server answers every frame, as MinaClientMain expects.
 */
public class MinaDemoTest {

    @Test
    public void serverAnswersEachMessage() throws Exception {
        MinaServerMain.main(new String[0]);
        TcpClient client = new TcpClient(new SessionEventListener() {
            public void onEvent(SessionEvent event) {
            }
        });
        IoSession session = client.connect(new InetSocketAddress("localhost", 9123), new ClientMsgListener());
        long end = System.currentTimeMillis() + 5000;
        while (client.getMsgsRcvd() < 1 && System.currentTimeMillis() < end) Thread.sleep(5); // greeting
        for (int i = 0; i < 10; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            // Each frame is 8 bytes, two ints: 1 and the loop index.
            buffer.putInt(1).putInt(i).flip();
            client.sendMessage(session, buffer);
        }
        while (client.getMsgsRcvd() < 11 && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(11, client.getMsgsRcvd());
        // A published message (opcode 9) without a trailing newline is answered too.
        ByteBuffer published = ByteBuffer.allocate(12);
        // The 12-byte buffer is exactly full: two header bytes, then the 10 bytes of topic,
        // newline and rest.
        published.put((byte) 0).put((byte) 9).put("topic\nrest".getBytes("UTF-8")).flip();
        client.sendMessage(session, published);
        end = System.currentTimeMillis() + 5000;
        while (client.getMsgsRcvd() < 12 && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(12, client.getMsgsRcvd());
        client.close();
    }
}
