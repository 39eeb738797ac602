package com.ibm.csb.client;

/**
 * Events related to queue
 */

public class QueueEvent extends Event {

	/**
	 * Getter for the queue that the event applies to
	 * 
	 * @return queue
	 */
	public Queue getQueue() {
		return queue;
	}

	/**
	 * Getter for stream that the event applies to
	 * 
	 * @return stream
	 */
	public StreamID getStreamID() {
		return streamID;
	}

	/**
	 * Getter for message number the event applies to
	 * 
	 * @return message number
	 */
	public long getMessageNumber() {
		return messageNumber;
	}

	/**
	 * Getter for the reliability mode the event applies to
	 * 
	 * @return reliability mode
	 */
	public ReliabilityMode getReliabilityMode() {
		return reliabilityMode;
	}

	/**
	 * Protected, so only subclasses and this package create these events.
	 */
	protected QueueEvent(EventType type) {
		super(type);
	}

	/**
	 * Filled in by subclasses or this package; unset fields stay null, and messageNumber stays 0.
	 */
	protected Queue				queue;
	protected StreamID		streamID;
	protected long				messageNumber;
	protected ReliabilityMode	reliabilityMode;
}
