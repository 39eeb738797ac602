package com.ibm.csbx.monitor.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;

/**
 * This class manages the CSB MON Channel and contains
 * the Queue or Pub/Sub Sender of the MON protocol. It is
 * constructed using MonFactory Implementation and it exists only if
 * the hosting MonProducer is a Sender.
 */
public class MonChannelSender {
	private MonProducer myProducer;
	private QueueSender queueSender;
	private TopicPublisher topicPublisher;
	private MonFactory.Implementation implementation;

	MonChannelSender(MonProducer mon_producer, String channel_name,
			MonEventListener el, MonFactory.Implementation impl) throws CSBException {
		myProducer = mon_producer;
		implementation = impl;
		String stream_name = "CSB_MON_" + channel_name;
		if (impl == MonFactory.Implementation.QUEUE) {
			Queue q = myProducer.getCsbSession().createQueue(stream_name, null);
			queueSender = myProducer.getCsbSession().createQueueSender(q,
					new MonQueueEventListener(el), null);
		} else {
			Topic t = myProducer.getCsbSession().createTopic(stream_name, null);
			topicPublisher = myProducer.getCsbSession().createTopicPublisher(t,
					new MonTopicEventListener(el), null);
		}
	}

	/**
	 * Sends Monitoring Message; Depending on the underlying MON implementation,
	 * sendMessage will either call QueueSender.send or Publisher.publish.
	 *
	 * @param message The Message
	 * @return messageId
	 * @throws CSBException
	 */
	public long sendMessage(Message message) throws CSBException {
		if (implementation == MonFactory.Implementation.QUEUE)
			return queueSender.send(message);
		else
			return topicPublisher.publish(message);
	}

}
