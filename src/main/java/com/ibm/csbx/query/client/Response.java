package com.ibm.csbx.query.client;

import java.io.Serializable;

/**
 * This class represents a response object returned by RequestManager as a
 * result to a Request.
 *
 */
public class Response {
	/**
     * Response Status value denoting timeout while waiting for response
     */
	public static final byte WAIT_TIMEOUT = -1;
	/**
     * Response Status value denoting a notification of an Response Exception
     */
	public static final byte ERROR_RESPONSE = -2;

	/**
	 * Constructor.
	 *
	 * @param status
	 * @param status_reason
	 * @param resp_object
	 * @param request_id
	 * @param resp_q_name
	 */
    Response(byte status, String status_reason, Serializable resp_object,
            String request_id, String resp_q_name) {
        _status = status;
        _statusReason = status_reason;
        _responseObject = resp_object;
        _responseQueueName = resp_q_name;
        _myRequestId = request_id;
    }

    /**
     * Gets the request id.
     * @return request id
     */
    public String getRequestId() {
    	return _myRequestId;
    }

    /**
     * Gets the status for the response.
     * @return the response status
     */
    public byte getStatus() {
        return _status;
    }

	/**
	 * Gets the status reason for the response.  This should be a short human-readable
	 * text explaining the status
	 * @return the response status reason
	 */
    public String getStatusReason() {
        return _statusReason;
    }

    /**
     * Gets the response object.
     * @return the response object
     */
    public Serializable getResponseObject() {
        return _responseObject;
    }

    /**
     * Gets the response queue name.
     * @return the response queue name
     */
    String getResponseQueueName() {
        return _responseQueueName;
    }


    private String _myRequestId;
    private byte _status;
    private String _statusReason;
    private Serializable _responseObject;
    private String _responseQueueName; // The response queue name
}
