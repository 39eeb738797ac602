/*
 * Management interface exposing total received and sent message counts.
 */
package com.ibm.csb.client.impl;

public interface ClientMonitorMBean {

	public int getNumberOfReceivedMessages();
	public int getNumberOfSentMessages();
}
