package com.ibm.csb.client;

/**
 * Base class for events reported by CSB asynchronously
 */

public abstract class Event {

	/**
	 * Constructor
	 * @param type an event type
	 */

	protected Event(EventType type) {
		type_ = type;
	}

	/**
	 * Returns the type of an event
	 * @return the type of an event
	 */

	public EventType getType() {
		return type_;
	}

	@Override
	public String toString() {
		return "Event[" + type_ + "]";
	}

	/**
	 * Fixed at construction; toString shows it, e.g. Event[FATAL_ERROR].
	 */
	private final EventType	type_;
}
