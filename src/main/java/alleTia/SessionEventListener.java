/*
 * Callback for session lifecycle events; serverEventListener and the client main implement it.
 */
package alleTia;

public interface SessionEventListener {
    void onEvent(SessionEvent event);
}
