/*
 * Accepts TCP connections on MINA, with the alleTia codec filter framing what goes in and out.
 * Each session's creation, opening, closing and errors are reported to one event listener.
 * Incoming frames go to a per-session message listener that setMsgListener stores as a session
 * attribute; frames for a session without one are dropped.
 */
package simpleMinaServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import alleTia.EventType;
import alleTia.IOBufferDecoder;
import alleTia.IOBufferEncoder;
import alleTia.MinaMessageListener;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;

/**
 * TCP server on MINA with the alleTia codec. The event listener attaches a message listener to
 * each session on SESSION_CREATED, before its first frame arrives.
 */
public class TcpServer extends IoHandlerAdapter {

    /**
     * The same attribute key string that TcpClient uses for its message listener.
     */
    private static final String MSG_LISTENER = "simpleMina.msgListener";

    private final SessionEventListener _eventListener;
    private final NioSocketAcceptor _acceptor;

    /**
     * Binds and starts accepting. A null address binds all interfaces.
     */
    public TcpServer(String address, int port, SessionEventListener eventListener) throws IOException {
        _eventListener = eventListener;
        _acceptor = new NioSocketAcceptor();
        // Set before bind, so the port can be bound again while earlier connections on it are
        // still in TIME_WAIT.
        _acceptor.setReuseAddress(true);
        // The codec filter and handler are installed before bind, because bind starts accepting
        // and a session created earlier would lack them.
        _acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new IOBufferEncoder(), new IOBufferDecoder()));
        _acceptor.setHandler(this);
        _acceptor.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
    }

    public void setMsgListener(IoSession session, MinaMessageListener msgListener) {
        session.setAttribute(MSG_LISTENER, msgListener);
    }

    public void sendMessage(IoSession session, ByteBuffer buffer) {
        session.write(buffer);
    }

    /** Closes the session once its pending writes are out. */
    public void disconnect(IoSession session) {
        session.closeOnFlush();
    }

    /** Unbinds the port and closes every session. */
    public void close() {
        _acceptor.dispose();
    }

    @Override
    public void sessionCreated(IoSession session) {
        _eventListener.onEvent(new SessionEvent(EventType.SESSION_CREATED, session));
    }

    @Override
    public void sessionOpened(IoSession session) {
        _eventListener.onEvent(new SessionEvent(EventType.SESSION_OPENED, session));
    }

    @Override
    public void sessionClosed(IoSession session) {
        _eventListener.onEvent(new SessionEvent(EventType.SESSION_CLOSED, session));
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        // This is null until setMsgListener has run for the session; such frames are skipped
        // rather than failing on the cast or the call.
        MinaMessageListener msgListener = (MinaMessageListener) session.getAttribute(MSG_LISTENER);
        if (msgListener != null) {
            msgListener.onMessage(session, (IoBuffer) message);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        // Only the event type and the session reach the listener; the cause is not passed on.
        _eventListener.onEvent(new SessionEvent(EventType.FATAL_ERROR, session));
    }
}
