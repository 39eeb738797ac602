/*
 * Event kinds; serverEventListener acts on SESSION_CREATED and SESSION_OPENED.
 */
package alleTia;

public enum EventType {
    FATAL_ERROR,
    SESSION_CREATED,
    SESSION_OPENED,
    SESSION_CLOSED
}
