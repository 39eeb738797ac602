/*
 * Event that pairs its type with the IoSession it concerns, which listeners use to reply or attach
 * handlers.
 */
package alleTia;

import org.apache.mina.core.session.IoSession;

public class SessionEvent extends Event {

    private IoSession session;

    public SessionEvent(EventType type, IoSession io_session) {
        super(type);
        session = io_session;
    }

    public IoSession getSession() {
        return session;
    }
}
