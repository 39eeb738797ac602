/*
 * Abstract base for events that carry only an EventType, fixed when the event is built and shown
 * by toString.
 */
package alleTia;

public abstract class Event {
    private final EventType _type;

    protected Event(EventType type) {
        _type = type;
    }

    public EventType getType() {
        return _type;
    }

    @Override
    public String toString() {
        return "Event[" + _type + "]";
    }
}
