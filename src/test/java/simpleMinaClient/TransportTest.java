/*
 * Tests TcpServer and TcpClient against each other on a free local port: frame order both ways, a
 * 1.5 MB frame, a failed connect, disconnect and close of sessions, and close called from inside a
 * close event. Recorder keeps events and received frames in queues that are read with a 5 s
 * timeout. The server's listener makes serverSide the message listener when a session is created.
 * When a session opens, it queues the session for the tests and sends it a greeting frame holding
 * the int 17.
 */
package simpleMinaClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import alleTia.EventType;
import alleTia.MinaMessageListener;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;
import simpleMinaServer.TcpServer;

/**
 * The TCP transport: TcpServer and TcpClient with the alleTia codec.
 */
public class TransportTest {

    /** Records events and frames. */
    static class Recorder implements SessionEventListener, MinaMessageListener {
        final BlockingQueue<EventType> events = new LinkedBlockingQueue<EventType>();
        final BlockingQueue<IoBuffer> frames = new LinkedBlockingQueue<IoBuffer>();
        public void onEvent(SessionEvent event) {
            events.add(event.getType());
        }
        public void onMessage(IoSession session, IoBuffer message) {
            frames.add(message);
        }
        IoBuffer frame() throws InterruptedException {
            return frames.poll(5, TimeUnit.SECONDS);
        }
        EventType event() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    int port;
    TcpServer server;
    final Recorder serverSide = new Recorder();
    final BlockingQueue<IoSession> serverSessions = new LinkedBlockingQueue<IoSession>();

    @Before
    public void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new TcpServer(null, port, new SessionEventListener() {
            public void onEvent(SessionEvent event) {
                serverSide.onEvent(event);
                if (event.getType() == EventType.SESSION_CREATED) {
                    // The message listener is set at creation, before the session opens, so frames
                    // reach serverSide from the first one on.
                    server.setMsgListener(event.getSession(), serverSide);
                } else if (event.getType() == EventType.SESSION_OPENED) {
                    serverSessions.add(event.getSession());
                    server.sendMessage(event.getSession(), ints(17)); // greeting
                }
            }
        });
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Packs the values big-endian, 4 bytes each, and flips the buffer so it reads from position 0;
     * ints(3, -3) gives 8 bytes.
     */
    static ByteBuffer ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        b.flip();
        return b;
    }

    @Test
    public void framesGoBothWaysInOrderFromTheFirstOne() throws Exception {
        Recorder clientSide = new Recorder();
        TcpClient client = new TcpClient(clientSide);
        IoSession session = client.connect(new InetSocketAddress("localhost", port), clientSide);
        IoBuffer greeting = clientSide.frame();
        assertEquals(0, greeting.position());
        assertEquals(17, greeting.getInt());
        // On the client side, SESSION_CREATED must be reported before SESSION_OPENED.
        assertEquals(EventType.SESSION_CREATED, clientSide.event());
        assertEquals(EventType.SESSION_OPENED, clientSide.event());

        // The server must get 100 separate frames in order, each with exactly 8 bytes, so frame
        // boundaries must survive the stream.
        for (int i = 0; i < 100; i++) {
            client.sendMessage(session, ints(i, -i));
        }
        for (int i = 0; i < 100; i++) {
            IoBuffer f = serverSide.frame();
            assertEquals(8, f.remaining());
            assertEquals(i, f.getInt());
            assertEquals(-i, f.getInt());
        }
        ByteBuffer large = ByteBuffer.allocate(1500000);
        // The absolute puts leave position 0 and limit 1,500,000, so the whole buffer is sent
        // without a flip; 1,499,996 is the last int slot.
        large.putInt(0, 42).putInt(1499996, 43);
        server.sendMessage(serverSessions.poll(5, TimeUnit.SECONDS), large);
        IoBuffer got = clientSide.frame();
        assertEquals(1500000, got.remaining());
        assertEquals(43, got.getInt(1499996));
        // Two frames: the greeting and the large one.
        assertEquals(2, client.getMsgsRcvd());
        client.close();
    }

    @Test
    public void connectFailureThrows() throws Exception {
        // With the server closed nothing listens on the port, so connect must throw a
        // RuntimeException; close must still return after that.
        server.close();
        TcpClient client = new TcpClient(new Recorder());
        try {
            client.connect(new InetSocketAddress("localhost", port), new Recorder());
            fail("nothing listens");
        } catch (RuntimeException expected) {
        }
        client.close();
    }

    /**
     * Frame 23 is sent just before first is disconnected, and the server must still receive it.
     * The client is closed twice, and exactly two SESSION_CLOSED events must follow, one per
     * session, with none from the second close. Events are counted until 500 ms pass without one.
     */
    @Test
    public void disconnectSendsPendingFramesAndCloseReportsEachSessionOnce() throws Exception {
        Recorder clientSide = new Recorder();
        TcpClient client = new TcpClient(clientSide);
        IoSession first = client.connect(new InetSocketAddress("localhost", port), clientSide);
        IoSession second = client.connect(new InetSocketAddress("localhost", port), clientSide);
        client.sendMessage(first, ints(23));
        client.disconnect(first);
        assertEquals(23, serverSide.frame().getInt());
        client.close();
        client.close();
        int closed = 0;
        EventType e;
        while ((e = clientSide.events.poll(500, TimeUnit.MILLISECONDS)) != null) {
            if (e == EventType.SESSION_CLOSED) closed++;
        }
        assertEquals(2, closed);
        assertTrue(second.isClosing());
    }

    /**
     * The server disconnects the session, and the client's listener calls close from within
     * SESSION_CLOSED. The event is only queued after that call returns, so a close that blocks
     * here fails the first assertion. The second assertion requires the event to be reported once.
     */
    @Test
    public void closeFromInsideTheClosedEventReturns() throws Exception {
        final BlockingQueue<EventType> events = new LinkedBlockingQueue<EventType>();
        final TcpClient[] client = new TcpClient[1];
        client[0] = new TcpClient(new SessionEventListener() {
            public void onEvent(SessionEvent event) {
                if (event.getType() == EventType.SESSION_CLOSED) {
                    client[0].close();
                    events.add(event.getType());
                }
            }
        });
        client[0].connect(new InetSocketAddress("localhost", port), new Recorder());
        server.disconnect(serverSessions.poll(5, TimeUnit.SECONDS));
        assertEquals(EventType.SESSION_CLOSED, events.poll(5, TimeUnit.SECONDS));
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }
}
