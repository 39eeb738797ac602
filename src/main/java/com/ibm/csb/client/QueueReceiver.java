package com.ibm.csb.client;

import java.util.Properties;

/**
 * Receiving end of the Queue. Multiple instances can publish messages to the
 * queue, while multiple instances of QueueReceiver can subscribe to receive
 * messages from the queue.
 */

public abstract class QueueReceiver {

	/**
	 * Close this QueueReceiver. Once closed, it can't be used any more.
	 * 
	 * @throws CSBException
	 */
	public abstract void close() throws CSBException;

	/**
	 * Checks if the object is in correct state (e.g., open)
	 * 
	 * @return <code>true</code> if QueueReceiver is open
	 */

	public abstract boolean isOpen();

	/**
	 * Gets the queue that the receiver is subscribed to
	 * 
	 * @return queue
	 * 
	 */
	public abstract Queue getQueue();

	/**
	 * Returns properties used to create this object
	 */
	public abstract Properties getProperties();

	/**
	 * Deletes a message from the queue
	 * 
	 * @param message
	 * @return <code>true</code> if the message was deleted
	 */
	public abstract boolean deleteMessage(Message message);

	/**
	 * Creates QueuePosition object used to create QueueReceiver within a
	 * Session. New messages are delivered to all receivers within the queue.
	 * Optionally, a queue receiver can be reconstructed to start reading old
	 * already persisted messages.
	 * 
	 * @param ref_point
	 *          constants to specify the valid range of <code>offset</code>
	 * @param offset
	 *          offset from reference point
	 * @return queue position
	 * @throws CSBException
	 */
	public static QueuePosition createQueuePosition(QueuePosition.Reference ref_point, int offset)
			throws CSBException {
		// Public way to build a position, since the constructor is protected; the constructor does
		// all validation. (OLDEST, 0) is accepted; (OLDEST, -1) throws CSBException.
		return new QueuePosition(ref_point, offset);
	}
}
