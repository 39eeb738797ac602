package com.ibm.csb.client;

import java.util.Properties;

/**
 * Subscribes to the topic and receives messages and events from it
 */

public interface TopicSubscriber {

	/**
	 * Gets topic where the subscriber is subscribed
	 * 
	 * @return topic
	 */

	public Topic getTopic();

	/**
	 * Closes the topic subscriber. Once closed, it can't be used any more.
	 * 
	 * @throws CSBException
	 */
	public void close() throws CSBException;

	/**
	 * Checks if the object is in correct state (e.g., open)
	 * 
	 * @return <code>true</code> if TopicSubscriber is open
	 */

	public boolean isOpen();

	/**
	 * Returns properties used to create this object
	 */
	public Properties getProperties();
}
