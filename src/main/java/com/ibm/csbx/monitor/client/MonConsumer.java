package com.ibm.csbx.monitor.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;

import java.util.Hashtable;

/**
 * This class mainly creates CSB MON Channels as Receivers
 * and provides means to send CSB MON Producer Monitoring Requests
 * to Groups.
 *
 * MonConsumer cannot be directly constructed; it's constructed using
 * MonFactory and can send monitoring requests
 *  - sendMonitoringRequestToGroup()
 * and/or
 * create CSB MON Channel Receivers
 * - createChannelReceiver()
 * depending on Factory Implementation.
 */
public class MonConsumer {
	private Session csbSession;
	private Hashtable<String, QueueSender> requestSenders;
	private Hashtable<String, TopicPublisher> requestPublishers;
	private MonFactory.Implementation implementation;

	/**
	 * Constructor.
	 *
	 * @param s
	 * @param impl
	 */
	MonConsumer(Session s, MonFactory.Implementation impl) {
		csbSession = s;
		implementation = impl;
		if (impl == MonFactory.Implementation.QUEUE) {
            requestSenders = new Hashtable<String, QueueSender>();
		} else {
            requestPublishers = new Hashtable<String, TopicPublisher>();
		}
	}

	Session getCsbSession() {
		return csbSession;
	}

	/**
	 * Creates CSB MON Channel as a Receiver.
	 *
	 * @param channel_name
	 * @param ml
	 * @param el
	 * @return
	 * @throws CSBException
	 */
	public MonChannelReceiver createChannelReceiver(String channel_name, MessageListener ml,
			MonEventListener el) throws CSBException {
        return new MonChannelReceiver(this, channel_name, ml, el, implementation);
	}

	/**
	 * Sends monitoring request to Peers in Group.
	 *
	 * @param producer_group
	 * @param mon_request
	 * @throws CSBException
	 */
	public void sendMonitoringRequestToGroup (String producer_group, Message mon_request)
			 throws CSBException {
		if (implementation == MonFactory.Implementation.QUEUE) {
		    QueueSender request_sender;
		    synchronized(requestSenders) {
			    request_sender = requestSenders.get(producer_group);
			    if (request_sender == null) {
		            String queue_name = "REQUESTS_CSB_MON_" + producer_group ;
		            Queue q = csbSession.createQueue(queue_name, null);
		            request_sender = csbSession.createQueueSender(q, new MonQueueEventListener(null),null);
		            requestSenders.put(producer_group, request_sender);
		        }
			}
			request_sender.send(mon_request);
		} else {
			TopicPublisher request_publisher;
			synchronized(requestPublishers) {
			    request_publisher = requestPublishers.get(producer_group);
			    if (request_publisher == null) {
			    	String topic_name = "REQUESTS_CSB_MON_"  + producer_group;
			        Topic t = csbSession.createTopic(topic_name, null);
			        request_publisher = csbSession.createTopicPublisher(
			        		t, new MonTopicEventListener(null), null);
			        requestPublishers.put(producer_group, request_publisher);
			    }
			}
			request_publisher.publish(mon_request);
		}
	}

}
