package com.ibm.csbx.monitor.client;

import com.ibm.csb.client.Session;

/**
 * The MonFactory is the CSB MON API entry point. MonProducer and
 * MonConsumer are constructed via this Factory.
 */
public class MonFactory {
	/**
	 * Queue/Pub-Sub Implementation Option for MON.
	 *
	 * Queue  - Use Queues for MON
	 * Pubsub - Use Pub-Sub for MON
	 */
	public enum Implementation {
		QUEUE,
		PUBSUB
	}

	/**
	 * Creates a CSB MON Producer. A publisher must create an MonProducer.
	 *
	 * @param session
	 * @param impl
	 * @return the Producer
	 */
	public static MonProducer createProducer(Session session, Implementation impl) {
		return new MonProducer(session, impl);
	}

	/**
	 * Creates a CSB MON Consumer.
	 *
	 * @param session
	 * @param impl
	 * @return the Consumer
	 */
	public static MonConsumer createConsumer(Session session, Implementation impl) {
		return new MonConsumer(session, impl);
	}

}
