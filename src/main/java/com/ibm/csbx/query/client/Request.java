package com.ibm.csbx.query.client;

import java.io.Serializable;

/**
 * This class represents a request object passed to RequestManager to perform
 * a query.
 *
 */
public class Request
{
    /**
     * Constructor.
     *
     * @param req_id Request Id
     * @param requestObject request object
     * @param response_queue Response queue name
     * @param client_id client session client id == Request queue owner
     */
    Request(String req_id, Serializable requestObject, String response_queue, String client_id) {
        _requestId = req_id;
        _requestObject = requestObject;
        _responseQueueName = response_queue;
        _clientId = client_id;
    }

    /**
     * Gets the request id.
     *
     * @return the request id
     */
    public String getRequestId() {
   		return _requestId;
   	}

    /**
     * Gets the name of the sender used to identify this process.
     *
     * @return client_id
     */
    public String getSenderName() {
        return _clientId;
    }

    /**
     * Gets the response queue name.
     * @return the response queue name
     */
    public String getResponseQueueName() {
        return _responseQueueName;
    }

    /**
     * Gets the request object.
     *
     * @return the request object
     */
    public Serializable getRequestObject() {
    	return _requestObject;
    }

    /**
     * Assigns this request the specified expiration time, in milliseconds from now.
     *
     * @param time
     */
    void setExpirationTime(long time) {
        _expirationTime = time;
    }

    /**
     *  Gets the expiration time for this request.
     * @return
     */
    long getExpirationTime() {
        return _expirationTime;
    }

    private String _requestId;
    private Serializable _requestObject;
    private String _responseQueueName;
    private long _expirationTime;
    private String _clientId; //Request queue owner

}
