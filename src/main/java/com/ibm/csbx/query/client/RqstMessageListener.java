package com.ibm.csbx.query.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csbx.client.FilteredObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A MessageListener which unpacks synchronous and asynchronous 
 * request messages, and passes them to client code.
 */
class RqstMessageListener implements MessageListener {
	final Logger logger = LoggerFactory.getLogger(RqstMessageListener.class);
	
	private ResponseManager _myResponseManager;
	
	RqstMessageListener(ResponseManager responseManager) throws IOException {
		_myResponseManager = responseManager;
	}
	
	@Override
	public void onMessage(Message message) {
		Request request = deserializeRequest(message);
		if (request == null)
			return;
		
		Response response = _myResponseManager.getRequestListener().onRequest(request);
		if (response == null) {
			// No response is sent; the requester handles the missing response itself
			return;
		}
	
		// The response expires after twice the request's expiration time
		try {
			_myResponseManager.sendAsynchronousResponse(response, 
				2L * request.getExpirationTime());
		} catch (CSBException e) {
			logger.error("Failed to send synchronous response", e);
		}
	}	
	
	/** Sending side sends serialized Request object. The request listener need it
	 * in order to construct a response. This is its object form.
	 * @param message Request message.
	 * @return Extracted Request object from the message.
	 */
	private Request deserializeRequest(Message message) {
		ByteArrayInputStream bis = new ByteArrayInputStream(message.getBuffer(),
				message.getOffset(), message.getLength());
		ObjectInputStream ois = null;
		String resp_queue_name = null;
		try {
			ois = new FilteredObjectInputStream(bis);
			byte prot_version = ois.readByte();
			if (prot_version != RequestManager.REQ_RESP_PROTOCOL_VERSION)
				throw new CSBException("Wrong req/resp protocol version in message from " +
					message.getSenderName());
	
			String request_id = ois.readUTF();
			long exp_time = ois.readLong();
			resp_queue_name = ois.readUTF();
			Serializable obj = (Serializable) ois.readObject();
	
			Request req = new Request(
				request_id, obj, resp_queue_name, message.getSenderName());
			req.setExpirationTime(exp_time);
			return req;
		} catch (Exception e) {
			logger.error("Failed to deserialize request from " + message.getSenderName() + 
				". Resp. queue: " + resp_queue_name, e);
			return null;
		}
	}
}
