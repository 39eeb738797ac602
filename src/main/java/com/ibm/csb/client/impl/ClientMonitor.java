/*
 * Management bean that sums message counters across the SessionImpl entries in the static
 * SessionImpl._all_sessions list, skipping null entries and sessions that are closing.
 */
package com.ibm.csb.client.impl;

public class ClientMonitor implements ClientMonitorMBean {

	@Override
	public int getNumberOfReceivedMessages() {
		int number = 0;
		
		for(int i=0; i < SessionImpl._all_sessions.size(); i++) {
			SessionImpl s = SessionImpl._all_sessions.elementAt(i);
			
			if(s != null && !s.isClosing()) {
				// The total is an int, so a sum beyond Integer.MAX_VALUE wraps negative.
				number += s.getNumRecMessages();
			}
		}
		
		return number;
	}

	@Override
	public int getNumberOfSentMessages() {
		int number = 0;
		
		for(int i=0; i < SessionImpl._all_sessions.size(); i++) {
			SessionImpl s = SessionImpl._all_sessions.elementAt(i);
			
			if(s != null && !s.isClosing()) {
				number += s.getNumSentMessages();
			}
		}
		
		return number;
	}
	
}
