package simpleMinaClient;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import alleTia.EventType;
import alleTia.IOBufferDecoder;
import alleTia.IOBufferEncoder;
import alleTia.MinaMessageListener;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;

/**
 * TCP client on MINA. Frames are length-prefixed by the alleTia codec; each received frame goes to
 * the message listener given at connect, session events go to the listener given here.
 */
public class TcpClient extends IoHandlerAdapter {

    private static final String MSG_LISTENER = "simpleMina.msgListener";
    private static final long CLOSE_WAIT_MILLIS = 5000;

    private final SessionEventListener _eventListener;
    private final NioSocketConnector _connector;
    /* open sessions; whoever removes a session first fires its SESSION_CLOSED */
    private final Set<IoSession> _sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger _msgsRcvd = new AtomicInteger();

    public TcpClient(SessionEventListener eventListener) {
        _eventListener = eventListener;
        _connector = new NioSocketConnector();
        _connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new IOBufferEncoder(), new IOBufferDecoder()));
        _connector.setHandler(this);
    }

    /**
     * Blocks until connected; throws when the connection fails. The listener is attached before
     * the session gets its first frame.
     */
    public IoSession connect(InetSocketAddress address, final MinaMessageListener msgListener) {
        ConnectFuture future = _connector.connect(address, new IoSessionInitializer<ConnectFuture>() {
            public void initializeSession(IoSession session, ConnectFuture f) {
                session.setAttribute(MSG_LISTENER, msgListener);
            }
        });
        future.awaitUninterruptibly();
        return future.getSession();
    }

    public void sendMessage(IoSession session, ByteBuffer buffer) {
        session.write(buffer);
    }

    /** Closes the session once its pending writes are out. */
    public void disconnect(IoSession session) {
        session.closeOnFlush();
    }

    /** Ends the remaining sessions and disposes the connector. */
    public void close() {
        for (IoSession session : _sessions) {
            session.closeOnFlush().awaitUninterruptibly(CLOSE_WAIT_MILLIS);
            fireClosed(session);
        }
        _connector.dispose();
    }

    public int getMsgsRcvd() {
        return _msgsRcvd.get();
    }

    private void fireClosed(IoSession session) {
        if (_sessions.remove(session)) {
            _eventListener.onEvent(new SessionEvent(EventType.SESSION_CLOSED, session));
        }
    }

    @Override
    public void sessionCreated(IoSession session) {
        _sessions.add(session);
        _eventListener.onEvent(new SessionEvent(EventType.SESSION_CREATED, session));
    }

    @Override
    public void sessionOpened(IoSession session) {
        _eventListener.onEvent(new SessionEvent(EventType.SESSION_OPENED, session));
    }

    @Override
    public void sessionClosed(IoSession session) {
        fireClosed(session);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        _msgsRcvd.incrementAndGet();
        ((MinaMessageListener) session.getAttribute(MSG_LISTENER)).onMessage(session, (IoBuffer) message);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        _eventListener.onEvent(new SessionEvent(EventType.FATAL_ERROR, session));
    }
}
