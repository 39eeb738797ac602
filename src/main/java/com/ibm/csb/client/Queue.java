package com.ibm.csb.client;

/**
 * Queue is a buffer between publisher and subscriber. CSB stores messages sent
 * to the queue and provides message-by-message access to the subscribers.
 * Multiple senders can send messages to the queue, while multiple receivers can
 * read messages from the queue. Messages are delivered to each receiver in the
 * order they are sent.
 */

public interface Queue extends Comparable<Queue> {

	/**
	 * Gets name of the queue
	 * 
	 * @return name of the queue as string
	 */

	public String getQueueName();
}
