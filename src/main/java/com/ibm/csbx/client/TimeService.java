package com.ibm.csbx.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.impl.SessionImpl;

/**
 * This class provides convenience methods to
 * support time services when precise time-stamps
 * are needed for time-related messages.
 * 
 */
public class TimeService {
	/**
	 * Constructor
	 */
	public TimeService() {
	}

	/**
	 * Gets the delta time in millis between the CSBX
	 * servers time and the CSB Session client's current
	 * time. This can be used to correct the Session client's
	 * time to equal CSBX server time.
	 *  
	 * @param session the CSB Session
	 * @return the time delta in millis to the CSBX server clock.
	 * @throws CSBException
	 */
	public static int timeDeltaMillis(Session session) throws CSBException {
		if (session == null)
			throw new CSBException("Null session");

		return ((SessionImpl) session).getTimeDelta();
	}
}
