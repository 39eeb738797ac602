package com.ibm.csb.client;

/**
 * Reliability mode of the topic publication
 */

public enum ReliabilityMode {
	/**
	 * Subscriber may lose messages, no order preserved
	 */
	BEST_EFFORT,
	/**
	 * Subscriber may lose messages but order preserved
	 */
	BEST_EFFORT_ORDERED,
	/**
	 * Reliable with acknowledgments from the subscriber
	 */
	RELIABLE_ACK_BASED,
	/**
	 * Reliable with negative acknowledgments
	 */
	RELIABLE_NACK_BASED,
	/**
	 * Publisher is not notified if there are no active subscribers at the time
	 * of publication
	 */
	BULLETIN_BOARD,
	/**
	 * Messages are persisted such that new subscribers are able to recover old
	 * messages
	 */
	PERSISTENT
}
