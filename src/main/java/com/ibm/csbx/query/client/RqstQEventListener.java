/*
 * Receives queue events for ResponseManager's request receiver and response senders, keeping no
 * state and acting on none.
 */
package com.ibm.csbx.query.client;

import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.QueueEventListener;

class RqstQEventListener implements QueueEventListener {

	RqstQEventListener(ResponseManager responseManager) {
	}
	
	@Override
	public void onEvent(QueueEvent event) {
	}
}
