package com.ibm.csbx.query.client;

/**
 * This interface must be implemented to receive response objects performed by a
 * RequestManager asynchronous query.
 *
 */
public interface ResponseListener {
	/**
	 * Delivers the response object.
	 *
	 * @param response
	 *            The response to the request
	 */
	void onResponse(Response response);


}
