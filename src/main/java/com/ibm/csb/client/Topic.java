package com.ibm.csb.client;

/**
 * Topic used to exchange messages between publisher and subscriber. With CSB,
 * subscription is always anonymous (i.e., subscribers do not communicate their
 * identity to publishers)
 */

public interface Topic extends Comparable<Topic> {

	/**
	 * Gets name of the topic
	 * 
	 * @return name of the topic
	 */

	public String getTopicName();
}
