package com.ibm.csbx.query.client;

import java.util.TimerTask;

/** TimerTask delivers an error response if the response has not come in the time limit.
 * It is only for asynchronous responses. */
public class RspTimerTask extends TimerTask {
	/** All properties are needed by run(). */
	RequestManager _requestManager;
	String _requestId;
	int _time;
	
	RspTimerTask(RequestManager requestManager, String requestId, int time) {
		_requestManager = requestManager;
		_requestId = requestId;
		_time = time;
	}

	@Override
	public void run() {
		if (_requestManager._myPendingAsynchRequests.contains(_requestId)) {
			Response alarm = new Response(Response.WAIT_TIMEOUT, 
				"No response in " + _time + " millis", null, _requestId, null);
			_requestManager._responseListener.onResponse(alarm);
		}
	}
}
