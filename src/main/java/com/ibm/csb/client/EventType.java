package com.ibm.csb.client;

/**
 * Types of events
 */

public enum EventType {
	/**
	 * Event delivered by any object to report unrecoverable error specific to
	 * that object
	 */
	FATAL_ERROR,
	/**
	 * Event delivered by Session object when the session is suspended due to
	 * the connection loss with the node
	 */
	SESSION_SUSPENDED,
	/**
	 * Event delivered by Session object when the connection to the node is
	 * restored and session is resumed
	 */
	SESSION_RESUMED,
	/**
	 * Event delivered by Session object when the connection with the node is
	 * lost
	 */
	NODE_CONNECTION_LOST,
	/**
	 * Event delivered by Session object when the connection with the node is
	 * restored
	 */
	NODE_CONNECTION_RESUMED,

	/**
	 * Event delivered by new publisher object to subscriber when it is accepted
	 * for publication
	 */
	SUB_NEW_PUBLISHER_ACCEPTED,
	/**
	 * Event delivered by publisher object to subscriber when it is closed
	 */
	SUB_PUBLISHER_CLOSED,
	/**
	 * Event delivered by publisher object to subscriber when a heartbeat is not
	 * received from the publisher in expected time
	 */
	SUB_HEARTBEAT_TIMEOUT,
	/**
	 * Event delivered by publisher object to subscriber when CSB can't recover
	 * some messages from the publisher that are lost due to node’s resource
	 * issues
	 */
	SUB_UNRECOVERABLE_MESSAGE_LOSS,

	/**
	 * Event delivered by subscriber to publisher when it is connected to the
	 * subscriber
	 */
	PUB_SUBSCRIBER_CONNECTED,
	/**
	 * Event delivered by subscriber to publisher when it is suspended
	 */
	PUB_SUBSCRIBER_SUSPENDED,
	/**
	 * Event delivered by subscriber to publisher when it is disconnected
	 */
	PUB_SUBSCRIBER_DISCONNECTED,
	/**
	 * Event delivered by subscriber to publisher when it accepts a message
	 */
	PUB_MESSAGE_ACK,

	/**
	 * Event delivered by receiver to sender when it accepts a message
	 */
	SND_MESSAGE_ACK
}
