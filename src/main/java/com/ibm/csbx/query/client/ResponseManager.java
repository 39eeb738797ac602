package com.ibm.csbx.query.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.impl.CsbClientConstants;
import com.ibm.csb.client.impl.MessageImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the query server role of a component. Requests arrive on the
 * request queue "ReqInQ_" + component name and are passed to the request
 * listener. Responses are sent asynchronously to the response queue named
 * in the request, without waiting for them to be delivered.
 * 
 * It is preferable that ResponseManager.close() is invoked
 * before closing the CSB Session. 
 * 
 * The ResponseManager hosts the following modules: 
 * a QueueReceiver delivering arrived requests to the request listener;
 * a set of QueueSenders - one per response queue - sending the responses.
 */
public class ResponseManager {
	final Logger logger = LoggerFactory.getLogger(ResponseManager.class);
	/** Registered response managers, per session and component name. */
	private static Hashtable<Session, Hashtable<String, ResponseManager>> _existingRespManagers = 
		new Hashtable<Session, Hashtable<String, ResponseManager>>();
	
	/** The CSB session that this ResponseManager uses to communicate. */
	private Session _csbSession;
	/** Component name of query server. */
	private String _thisComponentName;
	/** QueueSenders for result messages to different queues of the CSB.  */
	private Hashtable<String, QueueSender> _responseQueueSenders; 
	/** Receive request messages from clients. */
	private QueueReceiver _requestQueueReceiver;
	/** For handling incoming requests from the current component. */
	private RequestListener _requestListener;
	/** Listener for events of the request queue and the response queues. */
	private RqstQEventListener _queueEventListener;
	private volatile boolean isOpen = true;
	
	/** Create and open a ResponseManager for request listener.
	 * @param csbSession The CSB session that the ResponseManager will use to communicate.
	 * @param thisComponentName Component name of query server. 
	 * @param requestListener For handling delivered requests from the current component.
	 * @return The opened ResponseManager.
	 * @throws CSBException
	 */
	public static ResponseManager getResponseManager(Session csbSession,
			String thisComponentName, RequestListener requestListener) throws CSBException {
                if (csbSession == null)
                        throw new CSBException("Null session");
                if (thisComponentName == null)
                        throw new CSBException("Null thisComponentName");
                if (requestListener == null)
                        throw new CSBException("Null requestListener");
		
		synchronized (_existingRespManagers) {
			if (!_existingRespManagers.containsKey(csbSession)) {
				_existingRespManagers.put(csbSession, new Hashtable<String, ResponseManager>());
			}
			ResponseManager rm = _existingRespManagers.get(csbSession).get(thisComponentName);
			if (rm != null)
				throw new CSBException("Response manager for " + thisComponentName + " exists");
				
			rm = new ResponseManager(csbSession, thisComponentName, requestListener);
			_existingRespManagers.get(csbSession).put(thisComponentName, rm);
			requestListener.setResponseManager(rm);
			
			return rm;
		}
	}

	/** Open a query server, associated with specified CSB session, and request listener.
	 * @param csbSession The CSB session that the ResponseManager will use to communicate.
	 * @param thisComponentName Component name of query server. 
	 * @param requestListener For handling delivered requests from the current component.
	 * @throws CSBException Internal CSB error.
	 */
	private ResponseManager(Session csbSession, String thisComponentName, RequestListener requestListener)
			throws CSBException { 
		
		_csbSession = csbSession;
		_thisComponentName = thisComponentName;
		_requestListener = requestListener;
		_responseQueueSenders = new Hashtable<String, QueueSender>();

		_queueEventListener = new RqstQEventListener(this);

		RqstMessageListener ml;
		try {
			ml = new RqstMessageListener(this);
		} catch (IOException e) {
			throw new CSBException("Failed to create MessageListener", e);
		}
				
		Queue request_queue = _csbSession.createQueue("ReqInQ_" + thisComponentName, null);
		_requestQueueReceiver = _csbSession.createQueueReceiver(request_queue, ml,
			QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0), _queueEventListener, null);
	}

	/** Get the name of the queue processed by the current ResponseManager. Requests may be sent to
	 * that queue.
	 * @return Name of the request queue.
	 */
	public String getRequestQueueName() {
		return _requestQueueReceiver.getQueue().getQueueName();
	}
	
	/** Create Response object with specified result data, which can be sent
	 * to requester.
	 * @param request The request for which a response is created.
	 * @param status Value for response status (should be >= 0).
	 * @param statusReason Terse description of status. For human reading.
	 * @param responseObject Output of processing request.
	 * @return Response object with specified data and request data.
	 */
	public Response createResponse(Request request, byte status, String statusReason, Serializable responseObject) {
		if (request == null)
                        throw new NullPointerException("Null request");
                if (statusReason == null)
                        throw new NullPointerException("Null statusReason");
                if (responseObject == null)
                        throw new NullPointerException("Null responseObject");
		if (status < 0)
			throw new RuntimeException("Negative status value");
		
		return new Response(status, statusReason, responseObject,
				request.getRequestId(), request.getResponseQueueName());
	}
	
	/** Create error Response object with status -2 and no result data, which can be sent
	 * to requester.
	 * @param request The request for which a response is created.
	 * @param statusReason Terse description of status. For human reading.
	 * @return Response object with specified data and request data.
	 */
	public Response createErrorResponse(Request request, String statusReason) {
		if (request == null)
                        throw new NullPointerException("Null request");
                if (statusReason == null)
                        throw new NullPointerException("Null statusReason");
		
		return new Response(Response.ERROR_RESPONSE, statusReason, null,
				request.getRequestId(), request.getResponseQueueName());
	} 
	
	/** Send asynchronous response with an expiration time of 30000 milliseconds.
	 * @param response The response to be sent.
	 * @throws CSBException Internal CSB error.
	 */
	public void sendAsynchronousResponse(Response response)
			throws CSBException {
		sendAsynchronousResponse(response, CsbClientConstants.defaultQMessageExpTimeMillis);
	}	
	
	/** Send asynchronous response.
	 * @param response The response to be sent.
	 * @param respExpirationTimeMillis Expiration time of response (in milliseconds).
	 * @throws CSBException Internal CSB error.
	 */
	public void sendAsynchronousResponse(Response response,
		long respExpirationTimeMillis) throws CSBException {
		
		if (!isOpen)
			throw new CSBException("ResponseManager is closed");
		if (response == null)
                        throw new CSBException("Null response");
                if (respExpirationTimeMillis < 1)
                        throw new CSBException("Bad respExpirationTimeMillis " + respExpirationTimeMillis);
                
		byte[] resp_bytes;
		try {
			resp_bytes = serializeResponse(response);
		} catch (IOException e) {
			logger.error("Failed to serialize response. RequestId: " + response.getRequestId() + 
				". Response queue: " + response.getResponseQueueName(), e);
			return;
		}

		QueueSender q_sender;
		try {
			q_sender = getQueueSender(response.getResponseQueueName());
		} catch (CSBException e) {
			logger.error("Failed to get sender for response queue: " + 
				response.getResponseQueueName(), e);
			return;
		}
				
		Message m = new MessageImpl(resp_bytes);
		try {
			q_sender.send(m, respExpirationTimeMillis);
		} catch (CSBException e) {
			logger.error("Failed to send response to queue: " + 
				response.getResponseQueueName(), e);
		}
	}
	
	/** Serialize response for sending over the wire.
	 * @param response The response to be serialized.
	 * @return Serialized form of input response.
	 * @throws IOException 
	 */
	private byte[] serializeResponse(Response response) throws IOException {
		ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
		ObjectOutputStream objOutStream = new ObjectOutputStream(baOutStream);
		
		// req/resp protocol version
		objOutStream.writeByte(RequestManager.REQ_RESP_PROTOCOL_VERSION);
		objOutStream.writeUTF(response.getRequestId());
		objOutStream.writeByte(response.getStatus());
		objOutStream.writeUTF(response.getStatusReason());
		if (response.getStatus() >= 0)
			objOutStream.writeObject(response.getResponseObject());
		else
			objOutStream.writeObject(new RspError());
		
		return baOutStream.toByteArray();
	}
	
	/** Release resources, unregister the ResponseManager, and close it.
	 * @throws CSBException
	 */
	public void close() 
		throws CSBException {
		
		isOpen = false;
		logger.info("Closing ResponseManager for " + _thisComponentName);
		synchronized (_existingRespManagers) {
			_existingRespManagers.get(_csbSession).remove(_thisComponentName);
			_requestQueueReceiver.close();
		}
		
		synchronized (_responseQueueSenders) {
			Enumeration<QueueSender> q_senders = _responseQueueSenders.elements();
			while (q_senders.hasMoreElements()) {
				q_senders.nextElement().close();
			}
		}
	}
	
	/** Get the component's request listener. 
	 * @return The component's request listener.
	 */
	RequestListener getRequestListener() {
		return _requestListener;
	}
	
	/**
	 * Get sender for assigned senders pool.
	 * 
	 * If there is no sender for responseQueueName then create a sender and assign
	 * it to the pool.
	 * @param responseQueueName Name of queue.(of the component to which the 
	 * asynchronous response must be sent) 
	 * @return Sender, which can send to the queue.
	 * @throws CSBException
	 */
	QueueSender getQueueSender(String responseQueueName)
		throws CSBException {
		
		synchronized (_responseQueueSenders) {
			if (!isOpen)
				throw new CSBException("ResponseManager is closed");
			QueueSender qs = _responseQueueSenders.get(responseQueueName);
			if (qs != null) {
				return qs;
			} else {
				Queue q = _csbSession.createQueue(responseQueueName, null);
				qs = _csbSession.createQueueSender(q, _queueEventListener, null);
				_responseQueueSenders.put(responseQueueName, qs);
				return qs;
			}
		}
	}
}
