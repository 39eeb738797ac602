package com.ibm.csb.client;

import java.util.Properties;

/**
 * Publishing end of the topic. Multiple instances can publish messages to a
 * topic, multiple instances of TopicSubscriber objects can subscribe to the
 * same topic. Messages are delivered to all subscribers of the topic. All
 * subscribers receive the same set of messages that are published after they
 * subscribe. Each publisher-subscriber pair has a separate message stream. If
 * more than one publisher is publishing in the same topic and a subscriber
 * subscribes it, then subscriber will have received more than one message
 * stream. In this case subscriber guarantees that it will have the same order
 * within a stream, and no order between the streams
 */

public interface TopicPublisher {

	/**
	 * Closes the TopicPublisher. After closing the TopicPublisher it can't be
	 * used any more.
	 * 
	 * @throws CSBException
	 */
	public void close() throws CSBException;

	/**
	 * Checks if the object is in correct state (e.g., open)
	 * 
	 * @return <code>true</code> if publisher is open
	 */

	public boolean isOpen();

	/**
	 * Publishes a message to the associated topic
	 * 
	 * @param message
	 * @return message number
	 * @throws CSBException
	 */
	public long publish(Message message) throws CSBException;

	/**
	 * Gets recipient's ID
	 */

	public StreamID getStreamID();

	/**
	 * Returns properties used to create this object.
	 * 
	 * @return properties
	 */
	public Properties getProperties();
}
