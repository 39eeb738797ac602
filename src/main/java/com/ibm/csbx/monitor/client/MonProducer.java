package com.ibm.csbx.monitor.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicSubscriber;

/**
 * This class mainly creates CSB MON Channels as Senders
 * and gets CSB MON Producer Monitoring Requests.
 *
 * MonProducer is normally constructed using MonFactory and can
 * receive monitoring requests
 *  -setRequestListener()
 * and/or
 * create CSB MON Channel Senders
 * - createChannelSender()
 * depending on Factory Implementation.
 */
public class MonProducer {
	private Session csbSession;
	private MonFactory.Implementation implementation;
	private QueueReceiver monQueueReceiver;
	private TopicSubscriber monSubscriber;

	/**
	 * Constructor.
	 *
	 * @param session
	 * @param impl
	 */
    public MonProducer(Session session, MonFactory.Implementation impl) {
        csbSession = session;
        implementation = impl;
    }

    /**
     * Creates CSB MON Channel as a Sender.
     *
     * @param channel_name
     * @param ev_listener
     * @return
     * @throws CSBException
     */
    public MonChannelSender createChannelSender(String channel_name,
    		                  MonEventListener ev_listener) throws CSBException {
      return  new MonChannelSender(this, channel_name, ev_listener, implementation);
    }

    Session getCsbSession() {
    	return csbSession;
    }

    /**
     * Sets the Request Message Listener.
     * @param producer_group
     * @param msg_listener
     * @throws CSBException
     */
    public void setRequestListener(String producer_group, MessageListener msg_listener)
    		throws CSBException {
        if (implementation == MonFactory.Implementation.QUEUE) {
            String queue_name = "REQUESTS_CSB_MON_" + producer_group;
            Queue q = csbSession.createQueue(queue_name, null);
            monQueueReceiver = csbSession.createQueueReceiver(q, msg_listener,
                     QueueReceiver.createQueuePosition(QueuePosition.Reference.NEWEST, 0),
                       new MonQueueEventListener(null),null);
        } else {
            String topic_name = "REQUESTS_CSB_MON_" + producer_group;
            Topic t = csbSession.createTopic(topic_name, null);
            monSubscriber = csbSession.createTopicSubscriber(t, msg_listener,new MonTopicEventListener(null),null);
        }
    }

}
