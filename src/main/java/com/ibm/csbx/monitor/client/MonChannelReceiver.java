package com.ibm.csbx.monitor.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicSubscriber;

/**
 * This class manages the CSB MON Channel and contains
 * the Queue or Pub/Sub Receiver of the MON protocol. It is
 * constructed using MonFactory Implementation and it exists only if
 * the hosting MonConsumer is a Receiver.
 *
 */
public class MonChannelReceiver {
	private MonConsumer myConsumer;
	private MonFactory.Implementation implementation;
	private QueueReceiver queueReceiver;
	private TopicSubscriber topicSubscriber;

	/**
	 * Constructor.
	 *
	 * @param consumer
	 * @param channel_name
	 * @param ml
	 * @param el
	 * @param impl
	 * @throws CSBException
	 */
	MonChannelReceiver(MonConsumer consumer, String channel_name, MessageListener ml,
			                     MonEventListener el, MonFactory.Implementation impl) throws CSBException {
		myConsumer = consumer;
		implementation = impl;

		if (impl == MonFactory.Implementation.QUEUE) {
            String queue_name = "CSB_MON_" + channel_name;
            Queue q = myConsumer.getCsbSession().createQueue(queue_name, null);
            queueReceiver = myConsumer.getCsbSession().createQueueReceiver(q, ml,
                QueueReceiver.createQueuePosition(QueuePosition.Reference.NEWEST, 0),
                new MonQueueEventListener(el), null);
		} else {
            String topic_name = "CSB_MON_" + channel_name;
            Topic t = myConsumer.getCsbSession().createTopic(topic_name, null);
            topicSubscriber = myConsumer.getCsbSession().createTopicSubscriber(
                t, ml, new MonTopicEventListener(el), null);
		}
	}

}
