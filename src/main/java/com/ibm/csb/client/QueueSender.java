package com.ibm.csb.client;

import java.util.Properties;

/**
 * Publishing end of the Queue
 */

public interface QueueSender {
	/**
	 * Close the QueueSender. After closing the QueueSender it can't be used any
	 * more.
	 * @throws CSBException
	 */

	public void close() throws CSBException;

	/**
	 * Checks if the object is in correct state (e.g., open)
	 * 
	 * @return <code>true</code> object state is correct
	 */

	public boolean isOpen();

	/**
	 * Sends a message to this queue. Delivery of the message is done
	 * asynchronously
	 * 
	 * @param message
	 *            message to send
	 * @return message sequence number
	 * @throws CSBException
	 */
	public long send(Message message) throws CSBException;

	/**
	 * Sends a message to this queue with the given message number. Delivery of
	 * the message is done asynchronously.
	 * 
	 * @param message
	 *            message to send
	 * @param message_number
	 *            message number
	 * @return message number
	 * @throws CSBException
	 */
	public long send(Message message, long message_number) throws CSBException;

	/**
	 * Deletes a message from the queue
	 * 
	 * @param message
	 * @return <code>true</code> if the message was deleted
	 */
	public boolean deleteMessage(Message message);

	/**
	 * Returns recipient's ID
	 */

	public StreamID getStreamID();

	/**
	 * Returns properties used to create this object
	 * 
	 * @return properties
	 */
	public Properties getProperties();
}
