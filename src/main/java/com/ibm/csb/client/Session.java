package com.ibm.csb.client;

import java.util.Properties;

/**
 * Communication session object that manages communication end point and acts as
 * a factory for topics, publishers, subscribers and senders and receivers for
 * queues
 */

public interface Session {

	/**
	 * Returns a session ID
	 * 
	 * @return session ID
	 */
	public SessionID getSessionID();

	/**
	 * Creates a Topic object with given name
	 * 
	 * @param topic_name
	 *            name of the topic
	 * @param properties
	 *            properties
	 * @return reference to the created topic
	 * @throws CSBException
	 */
	public Topic createTopic(String topic_name, Properties properties) throws CSBException;

	/**
	 * Creates a Queue object with given name
	 * 
	 * @param queue_name
	 * @param properties
	 * @return reference to the created queue
	 * @throws CSBException
	 */
	public Queue createQueue(String queue_name, Properties properties) throws CSBException;

	/**
	 * Creates a TopicPublisher object to publish messages to the topic
	 * 
	 * @param topic
	 *            the topic for publication
	 * @param listener
	 *            the listener that handles events connected to the publisher
	 * @param properties
	 *            properties used to customize the publisher
	 * @return reference to the topic publisher
	 * @throws CSBException
	 */
	public TopicPublisher createTopicPublisher(Topic topic, PubSubEventListener listener,
			Properties properties) throws CSBException;

	/**
	 * Creates a TopicSubscriber object to subscribe to the topic
	 * 
	 * @param topic
	 *            the topic for subscription
	 * @param message_listener
	 *            the listener object handling received messages
	 * @param event_listener
	 *            the listener object handling PubSubEvents reported
	 * @param properties
	 *            properties used to customize the subscriber
	 * @return topic subscriber
	 * @throws CSBException
	 */
	public TopicSubscriber createTopicSubscriber(Topic topic, MessageListener message_listener,
			PubSubEventListener event_listener, Properties properties) throws CSBException;

	/**
	 * Creates a QueueSender object to send messages to the queue
	 * 
	 * @param queue
	 *            queue to send to
	 * @param event_listener
	 *            a listener that handles events reported by the sender
	 * @param properties
	 *            properties used to customize the sender
	 * @return a sender for the queue
	 * @throws CSBException
	 */
	public QueueSender createQueueSender(Queue queue, QueueEventListener event_listener,
			Properties properties) throws CSBException;

	/**
	 * Creates a QueueReceiver object to read messages from the queue
	 * 
	 * @param queue
	 *            queue to read from
	 * @param msg_listener
	 *            a listener handling messages
	 * @param queue_position
	 *            position to start reading from
	 * @param event_listener
	 *            a listener handling events
	 * @param properties
	 *            properties used to customize the receiver
	 * @return a receiver for the queue
	 * @throws CSBException
	 */
	public QueueReceiver createQueueReceiver(Queue queue, MessageListener msg_listener,
			QueuePosition queue_position, QueueEventListener event_listener, Properties properties)
			throws CSBException;

	/**
	 * Closes the session. After closing the session it can't be used any more.
	 * 
	 * @throws CSBException
	 */
	public void close() throws CSBException;

	/**
	 * Looks up a queue by name
	 * 
	 * @param queue_name
	 * @return the queue
	 * @throws CSBException
	 */
	public Queue findQueue(String queue_name) throws CSBException;

	/**
	 * Getter. Returns client ID
	 * 
	 * @return client ID
	 */
	public String getClientId();
}
