package com.ibm.csb.client;

/**
 * Events related to topics
 */

public class PubSubEvent extends Event {

	/**
	 * Getter for topic that the event applies to
	 * 
	 * @return topic
	 */
	public Topic getTopic() {
		return topic;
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
	 * Getter for reliability mode the event applies to
	 * 
	 * @return reliability mode
	 */
	public ReliabilityMode getReliabilityMode() {
		return reliabilityMode;
	}

	/**
	 * Protected, so only subclasses and this package create these events.
	 */
	protected PubSubEvent(EventType type) {
		super(type);
	}

	/**
	 * Filled in by subclasses or this package; unset fields stay null, and messageNumber stays 0.
	 */
	protected Topic						topic;
	protected StreamID					streamID;
	protected long						messageNumber;
	protected ReliabilityMode	reliabilityMode;
}
