/*
 * Queue event listener constructed from a RequestManager; it keeps no state and ignores every
 * event.
 */
package com.ibm.csbx.query.client;

import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.QueueEventListener;

class RspQEventListener implements QueueEventListener {
	
	RspQEventListener(RequestManager requestManager) {
	}
	
	@Override
	public void onEvent(QueueEvent event) {
	}
}
