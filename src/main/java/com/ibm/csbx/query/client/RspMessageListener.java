package com.ibm.csbx.query.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csbx.client.FilteredObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message listener for responses coming to RequestManager. Each request
 * manager registers itself in the _requestManagers vector. This listener 
 * finds out where to deliver the response. For synchronous requests it stores
 * the response and wakes all threads waiting on _receivedSynchResponses,
 * so they can check if their response has already arrived.
 */
class RspMessageListener implements MessageListener {
	final Logger logger = LoggerFactory.getLogger(RspMessageListener.class);

	/** The response queue receiver to which this message listener is attached. */
	private QueueReceiver myQueueReceiver;
	
	/** Registered request managers. Resp. message listener delivers responses to them. */
	private Vector<RequestManager> _requestManagers;
	
	/** Received synchronous responses from all owned request managers. We access by
	 * request ID.  */
	Hashtable<String, Response> _receivedSynchResponses;
	
	
	/** Create empty message listener. */
	RspMessageListener() {
		_requestManagers = new Vector<RequestManager>();
		_receivedSynchResponses = new Hashtable<String, Response>();
	}
	
	@Override
	public void onMessage(Message message) {
		Response response = deserializeResponse(message);
		if (response == null)
			return;
		
		/* The response can be only for one request. For each request manager, pending
		 * synchronous requests are checked first, then pending asynchronous requests. */
		
		Enumeration<RequestManager> r_managers = _requestManagers.elements();
		while (r_managers.hasMoreElements()) {
			RequestManager target_rm = r_managers.nextElement();
			if (target_rm._myPendingSynchRequests.contains(response.getRequestId())) {
				_receivedSynchResponses.put(response.getRequestId(), response);
				/* Wake the threads waiting for synchronous responses. */
				synchronized (_receivedSynchResponses) {
					_receivedSynchResponses.notifyAll();
				}
				return;
			} else if (target_rm._myPendingAsynchRequests.contains(response.getRequestId())) {
				target_rm._responseListener.onResponse(response);
				return;
			}
		}
	}
	
	/** Sending side sends serialized Response object. The client needs it as an object.
	 * @param message Response message.
	 * @return Extracted Response object from the message.
	 */
	private Response deserializeResponse(Message message) {
		ByteArrayInputStream bis = new ByteArrayInputStream(message.getBuffer(),
				message.getOffset(), message.getLength());
		ObjectInputStream ois = null;

		try {
			ois = new FilteredObjectInputStream(bis);
			byte prot_version = ois.readByte();
			if (prot_version != RequestManager.REQ_RESP_PROTOCOL_VERSION)
				throw new CSBException("Wrong req/resp protocol version in message from " +
					message.getSenderName());
	
			String request_id = ois.readUTF();
			byte status = ois.readByte();
			String status_reason = ois.readUTF();
			Serializable obj = (Serializable) ois.readObject();

			return new Response(
				status, status_reason, obj, request_id, null);
		} catch (Exception e) {
			logger.error("Failed to deserialize response from " + message.getSenderName(), e);
			return null;
		}
	}
	
	/** Set the response queue receiver to which this message listener is attached.
	 * @param q_rec The response queue receiver. */
	void setQueueReceiver(QueueReceiver q_rec) {
		myQueueReceiver = q_rec;
	}
	
	/** Register request manager to receive its responses.
	 * @param requestManager The Request manager to register.
	 */
	void addRequestManager(RequestManager requestManager) {
		_requestManagers.add(requestManager);
	}
	
	/** Remove request manager from Rsp. msg. listener.
	 * @param requestManager The Request manager to deregister.
	 * @return Number of remaining request managers.
	 */
	int removeRequestManager(RequestManager requestManager) {
		_requestManagers.remove(requestManager);
		return _requestManagers.size();
	}
	
	/** Release resources.
	 * @throws CSBException
	 */
	void close() 
		throws CSBException {
		myQueueReceiver.close();
	}
}
