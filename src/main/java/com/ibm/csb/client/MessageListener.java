package com.ibm.csb.client;

/**
 * Interface for callbacks that deliver messages published via Session objects.
 * Applications that create Session objects provide instances of the objects
 * derived from this interface. CSB calls onMessage method if a callback is
 * specified while creating a subscriber to deliver messages.
 */

public interface MessageListener {

	/**
	 * Callback method invoked by CSB each time the message arrives
	 * 
	 * @param message
	 *            the message arrived
	 */

	public void onMessage(Message message);

}
