package com.ibm.csbx.query.client;

import java.io.Serializable;

/**
 * This class implements an abstract RequestListener using the template
 * method pattern.
 * <p>
 * For each Request Queue registered with a Session, a RequestListener can be
 * registered to handle the requests received on this Request Queue.
 * <p>
 * This implementation is to be used for REPLY queries. All ASYNCHRONOUS
 * queries should use
 * {@link com.ibm.csb.client.MessageListener}
 */

public abstract class RequestListener {
    /**
     * Handles the incoming request.
     *
     * @param request The incoming request
     * @return A {@link Response} object completed with the result of the
     *         request. Must not be null. Use createErrorResponse() if an exception occured.
     *
     */
    public abstract Response onRequest(Request request);

    /**
     * Creates a response to the request.
     * <p>
     * The returned Response is not sent to the client until the request handler
     * method ({@link #onRequest onRequest}) returns it.
     *
     * @param request
     * @param status
     * @param statusReason
     * @param responseObject
     *                must not be <code>null</code>
     */
    public Response createResponse(Request request, byte status, String statusReason,
                                   Serializable responseObject) {
        if (request == null) {
            throw new NullPointerException("Null request");
        }
        if (responseObject == null) {
            throw new NullPointerException("Null responseObject");
        }

        return _myResponseManager.createResponse(request, status, statusReason, responseObject);
    }

    /**
     * Creates an Error Response to the request.
     * <p>
     * The returned Response is not sent to the client until the request handler
     * method ({@link #onRequest onRequest}) returns it.
     *
     * @param request
     * @param statusReason
     */
    public Response createErrorResponse(Request request, String statusReason) {
        if (request == null) {
            throw new NullPointerException("Null request");
        }

        return _myResponseManager.createErrorResponse(request, statusReason);
    }

    void setResponseManager(ResponseManager resp_manager) {
        _myResponseManager = resp_manager;
    }

    private ResponseManager _myResponseManager;
}
