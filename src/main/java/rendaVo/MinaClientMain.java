/*
 * Connects a TcpClient to a server on localhost port 9123 and sends echo requests one at a time,
 * each time polling the client's received-message count until it changes. It then sends a
 * create-topic request and a final echo carrying -1 without waiting for either reply. Next it
 * sleeps 20 seconds so replies can still arrive, and finally disconnects the session and closes
 * the client. Replies are printed by ClientMsgListener, and session events are ignored.
 */
package rendaVo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;

import simpleMinaClient.TcpClient;

import alleTia.SessionEvent;
import alleTia.SessionEventListener;

public class MinaClientMain {

    private static final int TcpServer_PORT = 9123;
    private final static int TcpServer_MAX_RECEIVED = 90; // last index of the echo loop

    public static void main(String[] args) throws Exception {
        TcpClient client = new TcpClient(new SessionEventListener() {
            @Override
            public void onEvent(SessionEvent event) {
            }
        });
        IoSession session = client.connect(new InetSocketAddress("localhost", TcpServer_PORT), new ClientMsgListener());
        System.out.println("session created");

        // sending messages, each one waits for a reply
        long t0 = System.currentTimeMillis();
        // The bound is inclusive, so i runs from 0 to 90 and 91 requests are sent.
        for (int i = 0; i <= TcpServer_MAX_RECEIVED; ++i) {
            // The count is read before sending, so a reply that arrives quickly still changes it
            // and cannot be missed.
            int msgCounter = client.getMsgsRcvd();
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putInt(1); // echo endpoint request opcode
            buffer.putInt(i);
            buffer.flip();
            client.sendMessage(session, buffer);
            // Polls in 1 ms sleeps; if the count never changes, this loop never ends.
            while (msgCounter == client.getMsgsRcvd())
                Thread.sleep(1);
            if (i % 10 == 0) {
                System.out.println("Sent " + i + " messages");
            }
        }
        long t1 = System.currentTimeMillis();
        System.out.println("Sent messages delay : " + (t1 - t0));
        // creating topic
        String clientId = "Client1";
        // The size counts clientId.length() characters, which equals the UTF-8 byte count only for
        // ASCII text such as "Client1": 7 + 4 = 11 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(clientId.length() + 4);
        buffer.putInt(2); // create topic opcode
        buffer.put(clientId.getBytes(Charset.forName("UTF-8")));
        buffer.flip();

        client.sendMessage(session, buffer);
        ByteBuffer buffer2 = ByteBuffer.allocate(8);
        buffer2.putInt(1); // echo endpoint request opcode
        buffer2.putInt(-1);
        buffer2.flip();
        client.sendMessage(session, buffer2);
        // Keeps the session open so the two unawaited replies can arrive before disconnecting.
        Thread.sleep(20000);
        client.disconnect(session);
        client.close();
    }
}
